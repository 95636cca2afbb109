package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/** Key sizes in bits and CKF_ flags of one mechanism. */
public class CK_MECHANISM_INFO {
    public long ulMinKeySize;
    public long ulMaxKeySize;
    public long flags;

    @Override
    public String toString() {
        return "min=" + ulMinKeySize + " max=" + ulMaxKeySize + " flags=0x" + Long.toHexString(flags);
    }
}
