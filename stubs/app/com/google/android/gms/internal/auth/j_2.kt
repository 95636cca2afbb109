// Stand-in for EmojiCompat's metadata-loader callback (under a Play services name in this build):
// I gets the loaded font and metadata, H the failure.
package com.google.android.gms.internal.auth

import bridge.BridgeChannel

interface j_2 {
    fun I(data: BridgeChannel)
    fun H(error: Throwable)
}
