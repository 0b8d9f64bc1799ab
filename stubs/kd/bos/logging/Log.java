// Stand-in for the platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** "{}" placeholders are replaced by the args in order. */
    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
