package in.co.valnovo.innait.dsc.pkcs11.wrapper;

/**
 * One attribute of a template: type is the CKA_ code; pValue is a Long (CK_ULONG), a Boolean
 * (CK_BBOOL) or a byte[], or null to have C_GetAttributeValue fill it.
 */
public class CK_ATTRIBUTE {
    public long type;
    public Object pValue;
}
