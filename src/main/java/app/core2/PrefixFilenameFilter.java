/*
 * Accepts only regular files whose name starts with the prefix. A null or empty prefix accepts
 * every regular file, and directories are always rejected.
 */
package app.core2;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilenameFilter implements FilenameFilter {

    public PrefixFilenameFilter(String prefix) {
        this.prefix = prefix;
    }

    public final String prefix;

    @Override
    public final boolean accept(File dir, String filename) {
        String prefix = this.prefix;
        if (prefix == null || prefix.length() == 0 || filename.startsWith(prefix)) {
            try {
                // If the file check throws, the name is rejected.
                return new File(dir, filename).isFile();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
