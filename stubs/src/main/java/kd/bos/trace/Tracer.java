// Stand-in for the host platform (not the real one): tracing (no-op).
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
