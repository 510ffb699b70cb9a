// Stand-in for the host platform (not the real one): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void debug(String message);

    boolean isDebugEnabled();

    void error(String message, Throwable t);

    void error(Throwable t);
}
