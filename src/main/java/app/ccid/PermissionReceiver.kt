/*
 * Broadcast receiver with two modes fixed by the constructor used. One mode records a USB
 * permission result into a shared boolean holder and releases a waiting thread through a latch.
 * The other reacts when the Google Play services package changes: it clears the tracker's pending
 * value, sends a message to the tracker's host handler, closes the update dialog and unregisters
 * itself.
 */
package app.ccid

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import prompt.UpdatePrompt
import resolution.ResolutionTracker
import resolution.TrackerRef

/**
 * Handles two broadcasts: a USB permission result (kind 0) and a package change
 * of Google Play services (kind 1).
 */
internal class PermissionReceiver : BroadcastReceiver {

    /**
     * Set to 0 or 1 by the constructor; it decides how payload and target are cast in onReceive.
     */
    private val kind: Int
    private val payload: Any

    constructor(payload: UpdatePrompt) {
        kind = 1
        this.payload = payload
    }

    // Kind 0: the permission flag holder; kind 1: the context the receiver is registered with.
    var target: Any? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            // The flag is written before countDown, so the thread released by the latch sees the
            // result; a null intent or missing extra counts as denied.
            0 -> {
                (target as Ref.BooleanRef).element = intent?.getBooleanExtra("permission", false) ?: false
                (payload as CountDownLatch).countDown()
            }

            else -> {
                val uri = intent!!.data
                // Package broadcasts carry a package: URI whose scheme-specific part is the
                // package name; changes to any other package are ignored.
                if ("com.google.android.gms" == uri?.schemeSpecificPart) {
                    val updatePrompt = payload as UpdatePrompt
                    val holder = (updatePrompt.trackerRef as TrackerRef).holder as ResolutionTracker
                    holder.pending.set(null)
                    val handler = holder.host.handler
                    handler.sendMessage(handler.obtainMessage(3))
                    val dialog = updatePrompt.dialog as AlertDialog
                    if (dialog.isShowing) dialog.dismiss()
                    // Unregistering and nulling target under the lock means a second matching
                    // broadcast skips the unregister call.
                    synchronized(this) {
                        (target as Context?)?.unregisterReceiver(this)
                        target = null
                    }
                } else return
            }
        }
    }

    constructor(target: Ref.BooleanRef, latch: CountDownLatch) {
        kind = 0
        this.target = target
        this.payload = latch
    }
}
