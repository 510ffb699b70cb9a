// Stand-in for the host platform (not the real one): a tracing span (no-op).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
