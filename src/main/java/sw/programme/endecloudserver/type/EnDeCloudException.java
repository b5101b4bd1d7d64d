/*
 * Checked exception that carries a numeric error code next to its message, so callers must catch
 * or declare it.
 */
package sw.programme.endecloudserver.type;

public class EnDeCloudException extends Exception {

    private final int errorCode;

    public EnDeCloudException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
