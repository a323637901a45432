/*
 * Enumerates the six levels a Logger reports through getLevel.
 */
package logging;

public enum LogLevel {
    empty,
    error,
    errorLocal,
    full,
    fullLocal,
    custom
}
