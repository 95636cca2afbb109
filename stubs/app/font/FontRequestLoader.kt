// Stand-in for EmojiCompat's default font-request config: load finds the device's system emoji
// font provider (null when there is none) and makes the loader that fetches the font from it.
package font

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import emoji.FontMetadataLoader
import provider.ProviderState

class FontRequestLoader(val state: ProviderState) {
    companion object {
        @Suppress("DEPRECATION")
        fun load(context: Context): FontRequestLoader? {
            val pm = context.packageManager
            val info = pm.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .mapNotNull { it.providerInfo }
                .firstOrNull { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
            val certs = pm.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty().map { it.toByteArray() }
            val request = FontRequest(info.authority, info.packageName, "emojicompat-emoji-font", listOf(certs))
            return FontRequestLoader(ProviderState(FontMetadataLoader(context) {
                val result = FontsContractCompat.fetchFonts(context, null, request)
                if (result.statusCode != 0) throw RuntimeException("fetchFonts failed (${result.statusCode})")
                result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
            }))
        }
    }
}
