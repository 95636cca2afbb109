package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/** A mechanism (CKM_ code) with its parameter, null when it takes none. */
public class CK_MECHANISM {
    public long mechanism;
    public Object pParameter;
}
