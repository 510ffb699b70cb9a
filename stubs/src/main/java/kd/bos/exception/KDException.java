// Stand-in for the host platform (not the real one): the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
    }
}
