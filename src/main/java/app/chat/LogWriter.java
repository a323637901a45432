/*
 * Writes entry, name and kind, joined with no separator, as one info line to the given logger.
 */
package app.chat;

import app.ui.Logger;

public final class LogWriter {
    public final static void logConcatenated(String entry, String name, String kind, Logger logger) {
        logger.info(entry + name + kind);
    }
}
