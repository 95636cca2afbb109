package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/** A PKCS#11 call failed; errorCode is its CKR_ return value. */
public class PKCS11Exception extends Exception {
    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super("CKR 0x" + Long.toHexString(errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
