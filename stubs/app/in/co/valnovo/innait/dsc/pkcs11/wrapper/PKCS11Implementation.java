// Stands in for the token vendor's native PKCS#11 module (a native library not to be had here):
// a software token on one slot (0). Its keys and certificates are the RSA entries of the PKCS#12
// file named by the Java system property `token.p12`; the file's password is the user PIN. A key
// whose alias starts with "always-auth" has CKA_ALWAYS_AUTHENTICATE. The slot holds a token while a
// device of the token's vendor (13196) is attached and the file is readable. The objects (a
// certificate and a private key per entry, sharing a CKA_ID) are read at the first good login;
// three wrong PINs in a row lock the PIN.
package in.co.valnovo.innait.dsc.pkcs11.wrapper;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PKCS11Implementation implements PKCS11 {
    private static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_KEY_HANDLE_INVALID = 0x60,
            CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82, CKR_OPERATION_ACTIVE = 0x90,
            CKR_OPERATION_NOT_INITIALIZED = 0x91,
            CKR_PIN_INCORRECT = 0xA0, CKR_PIN_LOCKED = 0xA4, CKR_SESSION_HANDLE_INVALID = 0xB3,
            CKR_SLOT_ID_INVALID = 0x03, CKR_TOKEN_NOT_PRESENT = 0xE0, CKR_USER_NOT_LOGGED_IN = 0x101,
            CKR_CRYPTOKI_NOT_INITIALIZED = 0x190, CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static final long CKF_LOGIN_REQUIRED = 0x4, CKF_USER_PIN_INITIALIZED = 0x8, CKF_TOKEN_INITIALIZED = 0x400,
            CKF_USER_PIN_COUNT_LOW = 0x10000, CKF_USER_PIN_FINAL_TRY = 0x20000, CKF_USER_PIN_LOCKED = 0x40000;
    private static final long CKA_CLASS = 0, CKA_TOKEN = 1, CKA_VALUE = 17, CKA_ID = 258,
            CKA_ALWAYS_AUTHENTICATE = 514, CKO_CERTIFICATE = 1, CKO_PRIVATE_KEY = 3, CKM_RSA_PKCS = 1;
    private static final int MAX_TRIES = 3;

    private static Context context;
    /** The tokens by file path: their PIN tries and objects outlive a module instance. */
    private static final Map<String, Token> TOKENS = new HashMap<>();

    private static class Token {
        final File file;
        int triesLeft = MAX_TRIES;
        boolean wrongSinceLogin;
        /** Handle - 1 indexes this list; empty until the first good login. */
        final List<Map<Long, Object>> objects = new ArrayList<>();
        final Map<Long, PrivateKey> keys = new HashMap<>();

        Token(File file) {
            this.file = file;
        }
    }

    private static class Session {
        List<Long> found;
        long signKey;
        boolean contextLogin;
    }

    private boolean initialized, loggedIn;
    private long nextSession = 1;
    private final Map<Long, Session> sessions = new HashMap<>();

    public static void setApplicationContext(Context ctx) {
        context = ctx;
    }

    /**
     * The library path is ignored in this stub, whereas the real wrapper loads the native PKCS#11
     * module found at that path.
     */
    public PKCS11Implementation(String libraryPath) {
    }

    private static Token token() throws PKCS11Exception {
        String path = System.getProperty("token.p12");
        boolean attached = false;
        if (context != null) {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice d : usb.getDeviceList().values()) attached |= d.getVendorId() == 13196;
        }
        if (path == null || !attached || !new File(path).canRead()) throw new PKCS11Exception(CKR_TOKEN_NOT_PRESENT);
        synchronized (TOKENS) {
            return TOKENS.computeIfAbsent(new File(path).getAbsolutePath(), p -> new Token(new File(p)));
        }
    }

    private Token token(long slotId) throws PKCS11Exception {
        if (!initialized) throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        if (slotId != 0) throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
        return token();
    }

    private Session session(long handle) throws PKCS11Exception {
        Session s = initialized ? sessions.get(handle) : null;
        if (s == null) throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
        return s;
    }

    private Map<Long, Object> object(long handle) throws PKCS11Exception {
        List<Map<Long, Object>> objects = token().objects;
        if (handle < 1 || handle > objects.size()) throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        return objects.get((int) handle - 1);
    }

    @Override
    public synchronized void C_Initialize(Object initArgs) throws PKCS11Exception {
        if (initialized) throw new PKCS11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
        initialized = true;
    }

    @Override
    public synchronized void C_Finalize(Object reserved) throws PKCS11Exception {
        if (!initialized) throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        initialized = loggedIn = false;
        sessions.clear();
    }

    @Override
    public synchronized long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        if (!initialized) throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        try {
            token();
        } catch (PKCS11Exception e) {
            if (tokenPresent) return new long[0];
        }
        return new long[] {0};
    }

    @Override
    public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotId) throws PKCS11Exception {
        Token t = token(slotId);
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(t.file.toPath()));
        } catch (Exception e) {
            throw new PKCS11Exception(CKR_TOKEN_NOT_PRESENT);
        }
        StringBuilder serial = new StringBuilder();
        for (int i = 0; i < 8; i++) serial.append(String.format("%02X", hash[i]));
        info.label = pad(t.file.getName().replaceFirst("\\.p12$", ""), 32);
        info.manufacturerID = pad("Software token", 32);
        info.model = pad("PKCS12 file", 16);
        info.serialNumber = pad(serial.toString(), 16);
        info.flags = CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED
                | (t.wrongSinceLogin ? CKF_USER_PIN_COUNT_LOW : 0)
                | (t.triesLeft == 1 ? CKF_USER_PIN_FINAL_TRY : 0) | (t.triesLeft == 0 ? CKF_USER_PIN_LOCKED : 0);
        return info;
    }

    private static char[] pad(String s, int length) {
        char[] out = new char[length];
        Arrays.fill(out, ' ');
        s.getChars(0, Math.min(s.length(), length), out, 0);
        return out;
    }

    @Override
    public synchronized long[] C_GetMechanismList(long slotId) throws PKCS11Exception {
        token(slotId);
        return new long[] {CKM_RSA_PKCS};
    }

    @Override
    public synchronized CK_MECHANISM_INFO C_GetMechanismInfo(long slotId, long type) throws PKCS11Exception {
        token(slotId);
        if (type != CKM_RSA_PKCS) throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
        info.ulMinKeySize = 1024;
        info.ulMaxKeySize = 4096;
        info.flags = 0x800; // CKF_SIGN
        return info;
    }

    @Override
    public synchronized long C_OpenSession(long slotId, long flags, Object application, Object notify)
            throws PKCS11Exception {
        token(slotId);
        sessions.put(nextSession, new Session());
        return nextSession++;
    }

    @Override
    public synchronized void C_CloseSession(long session) throws PKCS11Exception {
        session(session);
        sessions.remove(session);
        // Closing the last session logs the user out, as PKCS#11 says.
        if (sessions.isEmpty()) loggedIn = false;
    }

    /** CKU_USER (1) logs in the module; CKU_CONTEXT_SPECIFIC (2) allows the pending sign. */
    @Override
    public synchronized void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
        // A second CKU_USER login while already logged in is accepted here. PKCS#11 instead
        // answers CKR_USER_ALREADY_LOGGED_IN.
        Session s = session(session);
        Token t = token();
        if (t.triesLeft == 0) throw new PKCS11Exception(CKR_PIN_LOCKED);
        KeyStore ks;
        try (InputStream in = new FileInputStream(t.file)) {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pin);
        } catch (Exception e) {
            t.triesLeft--;
            t.wrongSinceLogin = true;
            throw new PKCS11Exception(CKR_PIN_INCORRECT);
        }
        t.triesLeft = MAX_TRIES;
        t.wrongSinceLogin = false;
        if (t.objects.isEmpty()) load(t, ks, pin);
        if (userType == 2) {
            if (s.signKey == 0) throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
            s.contextLogin = true;
        } else {
            loggedIn = true;
        }
    }

    private static void load(Token t, KeyStore ks, char[] pin) throws PKCS11Exception {
        try {
            for (String alias : Collections.list(ks.aliases())) {
                if (!ks.isKeyEntry(alias)) continue;
                Certificate cert = ks.getCertificate(alias);
                byte[] id = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
                Map<Long, Object> c = new HashMap<>();
                c.put(CKA_CLASS, CKO_CERTIFICATE);
                c.put(CKA_VALUE, cert.getEncoded());
                Map<Long, Object> k = new HashMap<>();
                k.put(CKA_CLASS, CKO_PRIVATE_KEY);
                k.put(CKA_ALWAYS_AUTHENTICATE, alias.toLowerCase().startsWith("always-auth"));
                for (Map<Long, Object> o : Arrays.asList(c, k)) {
                    o.put(CKA_TOKEN, true);
                    o.put(CKA_ID, id);
                    t.objects.add(o);
                }
                t.keys.put((long) t.objects.size(), (PrivateKey) ks.getKey(alias, pin));
            }
        } catch (Exception e) {
            t.objects.clear();
            t.keys.clear();
            throw new PKCS11Exception(0x30); // CKR_DEVICE_ERROR
        }
    }

    @Override
    public synchronized void C_Logout(long session) throws PKCS11Exception {
        session(session);
        if (!loggedIn) throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        loggedIn = false;
    }

    @Override
    public synchronized void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        Session s = session(session);
        // Objects exist here only after the first good login, so a search before that finds
        // nothing, not even certificates. A PKCS#11 token lists its public objects without a
        // login.
        List<Map<Long, Object>> objects = token().objects;
        // A search already under way is silently replaced here, whereas PKCS#11 answers
        // CKR_OPERATION_ACTIVE.
        s.found = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            boolean match = true;
            for (CK_ATTRIBUTE a : template) {
                match &= Arrays.deepEquals(new Object[] {objects.get(i).get(a.type)}, new Object[] {a.pValue});
            }
            if (match) s.found.add(i + 1L);
        }
    }

    @Override
    public synchronized Long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
        Session s = session(session);
        if (s.found == null) throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        int n = (int) Math.min(maxCount, s.found.size());
        Long[] out = new Long[n];
        for (int i = 0; i < n; i++) out[i] = s.found.remove(0);
        return out;
    }

    @Override
    public synchronized void C_FindObjectsFinal(long session) throws PKCS11Exception {
        Session s = session(session);
        if (s.found == null) throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        s.found = null;
    }

    @Override
    public synchronized void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template)
            throws PKCS11Exception {
        session(session);
        Map<Long, Object> o = object(object);
        boolean missing = false;
        for (CK_ATTRIBUTE a : template) {
            a.pValue = o.get(a.type);
            missing |= a.pValue == null;
        }
        if (missing) throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID);
    }

    @Override
    public synchronized void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
        Session s = session(session);
        if (mechanism.mechanism != CKM_RSA_PKCS) throw new PKCS11Exception(CKR_MECHANISM_INVALID);
        if (!token().keys.containsKey(key)) throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
        if (s.signKey != 0) throw new PKCS11Exception(CKR_OPERATION_ACTIVE); // only C_Sign or closing ends it
        s.signKey = key;
        s.contextLogin = false;
    }

    /** A PKCS#1 v1.5 signature of data (a DigestInfo) made with the key given to C_SignInit. */
    @Override
    public synchronized byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
        Session s = session(session);
        if (s.signKey == 0) throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
        long key = s.signKey;
        s.signKey = 0;
        if (!loggedIn || (Boolean.TRUE.equals(object(key).get(CKA_ALWAYS_AUTHENTICATE)) && !s.contextLogin)) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        try {
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(token().keys.get(key));
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            throw new PKCS11Exception(0x05); // CKR_GENERAL_ERROR
        }
    }
}
