package in.co.valnovo.innait.dsc.pkcs11;

/**
 * Base of the unchecked exceptions that the PKCS#11 layer throws.
 */
public class TokenRuntimeException extends RuntimeException {

    public TokenRuntimeException() {
    }

    public TokenRuntimeException(String message) {
        super(message);
    }

    public TokenRuntimeException(Exception cause) {
        super(cause);
    }

    public TokenRuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}
