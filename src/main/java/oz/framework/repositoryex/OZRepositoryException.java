package oz.framework.repositoryex;

/**
 * A repository operation failed, with an error code (0 when none).
 */
public class OZRepositoryException extends Exception {
    private final int errorCode;

    public OZRepositoryException(String message) {
        this(0, message);
    }

    public OZRepositoryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
