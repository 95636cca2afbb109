package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/**
 * The calls of a PKCS#11 module (Cryptoki) that the app makes. Handles and slot ids are the
 * module's CK_ULONG values; a failing call throws PKCS11Exception with the CKR_ code.
 */
public interface PKCS11 {
    void C_Initialize(Object initArgs) throws PKCS11Exception;

    void C_Finalize(Object reserved) throws PKCS11Exception;

    long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

    CK_TOKEN_INFO C_GetTokenInfo(long slotId) throws PKCS11Exception;

    long[] C_GetMechanismList(long slotId) throws PKCS11Exception;

    CK_MECHANISM_INFO C_GetMechanismInfo(long slotId, long type) throws PKCS11Exception;

    long C_OpenSession(long slotId, long flags, Object application, Object notify) throws PKCS11Exception;

    void C_CloseSession(long session) throws PKCS11Exception;

    void C_Login(long session, long userType, char[] pin) throws PKCS11Exception;

    void C_Logout(long session) throws PKCS11Exception;

    void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    Long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception;

    void C_FindObjectsFinal(long session) throws PKCS11Exception;

    /** Fills each attribute's pValue with the object's value (null where it has none). */
    void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception;

    byte[] C_Sign(long session, byte[] data) throws PKCS11Exception;
}
