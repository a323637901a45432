/*
 * Declares a logging sink with a level, tagged messages at four severities, and throwables.
 */
package logging;

public interface Logger {

    LogLevel getLevel();

    void error(String tag, Throwable throwable);

    void debug(String tag);

    void warn(String tag);

    void info(String tag);

    void logThrowable(Throwable throwable);
}
