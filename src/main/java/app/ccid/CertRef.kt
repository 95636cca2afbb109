/*
 * Holds a certificate's common name, thumbprint and id bytes, and compares and hashes the id by
 * array content rather than identity, so two instances with equal bytes and strings match as map
 * keys or set members.
 */
package app.ccid

internal class CertRef(
    val commonName: String,
    val thumbprint: String,
    val certId: ByteArray
) {
    override fun toString(): String {
        // contentToString prints the id bytes as a signed decimal list, such as [1, -2].
        return "CertRef(id=${certId.contentToString()}, cn=$commonName, tp=$thumbprint)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertRef) return false
        if (!certId.contentEquals(other.certId)) return false
        if (commonName != other.commonName) return false
        if (thumbprint != other.thumbprint) return false
        return true
    }

    /**
     * Hashes the id bytes by content, then folds in name and thumbprint with the usual multiplier 31.
     */
    override fun hashCode(): Int {
        var result = certId.contentHashCode()
        result = 31 * result + commonName.hashCode()
        result = 31 * result + thumbprint.hashCode()
        return result
    }
}
