package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/** Hands out the PKCS#11 module loaded from a library path. */
public class PKCS11Connector {

    private PKCS11Connector() {
    }

    public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) {
        return new PKCS11Implementation(pkcs11ModulePath);
    }
}
