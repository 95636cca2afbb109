package in.co.valnovo.innait.dsc.pkcs11.wrapper;

import in.co.valnovo.innait.dsc.pkcs11.TokenRuntimeException;

/**
 * A wrapper for us to throw runtime exceptions thrown by the PKCS#11
 * implementation.
 */
public class PKCS11RuntimeException extends TokenRuntimeException {

    public PKCS11RuntimeException() {
    }

    public PKCS11RuntimeException( String string ) {
        super( string );
    }

    /**
     * Takes any Exception, checked ones included, so a PKCS#11 failure can be passed on as this
     * runtime type.
     */
    public PKCS11RuntimeException( Exception exception ) {
        super( exception );
    }

    public PKCS11RuntimeException( String string, Exception exception ) {
        super( string, exception );
    }
}
