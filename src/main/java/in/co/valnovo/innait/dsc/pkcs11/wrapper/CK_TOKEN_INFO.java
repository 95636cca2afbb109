package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/**
 * What a token tells of itself. The text fields are blank-padded to their PKCS#11 lengths
 * (32, 32, 16 and 16 characters); flags holds the CKF_ bits, the user PIN's among them.
 */
public class CK_TOKEN_INFO {
    public char[] label;
    public char[] manufacturerID;
    public char[] model;
    public char[] serialNumber;
    public long flags;
}
