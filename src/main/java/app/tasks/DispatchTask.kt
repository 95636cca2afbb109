/*
 * Runs one small deferred action, chosen by the integer type, on a target and a payload that the
 * chosen branch casts to the classes it expects. A type whose target or payload has another class
 * fails with ClassCastException when run() executes. The actions include finishing a scheduled
 * job, relaying values and state, moving an operation from waiting to active in a registry, and
 * forwarding sign requests and errors to result channels. Others set up a USB token handler once,
 * post a TOTP rejection to a server and delete a Firebase app. Any type outside 0 to 14 applies a
 * typeface.
 */
package app.tasks

import screen.ResultRegistration
import screen.StateObserver

import app.ccid.ResultChannel
import app.ccid.UsbTokenPlugin

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log

import ui.ResultDelivery
import ui.ResultRequest

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.FirebaseApp

import common.Callback

import completion.CompletionSource

import connectivity.ConnectivityWatcher

import elronia.info.MainActivity
import elronia.info.SignActionReceiver

import handlers.ResultHandler

import `in`.co.valnovo.innait.dsc.pkcs11.USBHandler.USBHandler
import `in`.co.valnovo.innait.dsc.pkcs11.wrapper.PKCS11Implementation

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CountDownLatch

import operations.Operation
import operations.OperationQueue
import operations.OperationRegistry
import operations.OperationState

import org.json.JSONObject

import relay.ValueRelay

import state.StateSource

import text.TypefaceTarget

/**
 * target and payload are untyped, and their meaning depends only on type; run() casts them without
 * checking first.
 */
class DispatchTask(val target: Any?, val type: Int, val payload: Any?) : Runnable {

    /**
     * Builds a type 9 task with the context as target and the session id as payload, so running it
     * posts the TOTP rejection; the receiver argument is never used.
     */
    constructor(receiver: SignActionReceiver, context: Context, sessionId: String) : this(context, 9, sessionId)

    override fun run() {

        when (type) {
            // The false argument tells the job scheduler that the job needs no rescheduling.
            0 -> (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            1 -> (target as ValueRelay).listener.onValue(payload)
            2 -> {
                val operation = target as Operation
                val state = payload as OperationState
                // The new state's onEnter runs before the operation switches to it, and onUpdate
                // runs only after the switch, so update listeners see the new state already set.
                state.onEnter.run()
                operation.state = state
                operation.onUpdate.run()
            }
            3 -> {
                val registry = target as OperationRegistry
                val operation = payload as Operation
                synchronized(registry) {
                    // The copy is taken before this operation joins active, so the loop below
                    // notifies every operation that was active before, and this one only once.
                    val snapshot = HashSet(registry.active)
                    registry.waiting.remove(operation)
                    registry.active.add(operation)
                    val owner = operation.state?.owner
                    // The key mapping is removed when the state has no owner or the owner's queue
                    // is not active; with an active owner queue, the mapping stays.
                    if (owner == null || !(owner.target as OperationQueue).isActive()) {
                        if (operation.state?.key() != null) {
                            registry.byKey.remove(operation.state?.key())
                        }
                    }
                    registry.notifyChanged(operation)
                    for (other in snapshot) {
                        registry.notifyChanged(other)
                    }
                }
            }
            4 -> (target as ConnectivityWatcher).events.send(payload as ArrayList<*>)
            5 -> {
                val ac = target as MainActivity
                val args = payload as HashMap<*, *>
                // With no channel, the sign request is dropped; any exception from invokeMethod is
                // swallowed, and the null third argument passes no result callback.
                val ch = ac.channel ?: return
                try { ch.invokeMethod("onSignRequest", args, null) } catch(ignored: Exception){}
            }
            6 -> {
                val handler = target as ResultHandler
                val reply = payload as ResultChannel
                // An exception becomes an error reply with code HID_EXC and the exception's
                // message, so the caller still gets a reply.
                try { handler.invoke(reply) } catch(e: Exception){ reply.error("HID_EXC", e.message, null) }
            }
            7 -> (target as ResultChannel).error("PRECISION_ERROR", (payload as Exception).message, null)
            8 -> {
                val plugin = target as UsbTokenPlugin
                val readyLatch = payload as CountDownLatch
                try {
                    // Setup runs only while handlerReady is false; after one success, the stored
                    // handler is reused and only the permission check runs again.
                    if (!UsbTokenPlugin.handlerReady) {
                        PKCS11Implementation.setApplicationContext(plugin.activity)
                        val h = USBHandler.getInstance(plugin.activity)
                        h.setUSBListener(Callback(15, h))
                        UsbTokenPlugin.tokenHandler = h
                        UsbTokenPlugin.handlerReady = true
                    }
                    UsbTokenPlugin.tokenHandler?.checkAndRequestPermission()
                } catch (e: Throwable) { Log.e("PrecisionToken", "usbHandler setup: ${e.message}"); readyLatch.countDown() }
            }
            9 -> {
                val ctx = target as Context
                val sid = payload as String
                try {
                    val url = SignActionReceiver.getServerUrl(ctx)
                    // With no configured server URL, nothing is sent.
                    if (url.isEmpty()) return
                    val endpoint = URL("${url}/ws/host-totp-reject")
                    val conn = endpoint.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    // Connecting and reading each give up after 10 seconds, which throws into the
                    // catch below.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.outputStream.use { out ->
                        val body = JSONObject().apply { put("sessionId", sid) }.toString()
                        out.write(body.toByteArray())
                    }
                    // Reading responseCode completes the request, and the status is logged with
                    // the session id.
                    Log.i("SignAction", "TOTP reject sent for $sid: HTTP ${conn.responseCode}")
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("SignAction", "Failed to send TOTP reject: ${e.message}")
                }
            }
            10 -> {
                val handler = target as ResultHandler
                val reply = payload as ResultChannel
                // Same as type 6, except the error code is USB_EXC.
                try { handler.invoke(reply) } catch(e: Exception){ reply.error("USB_EXC", e.message, null) }
            }
            11 -> {
                val registration = target as ResultRegistration
                val request = payload as ResultRequest
                // Delivery runs on the registration's own executor, not on the thread running this
                // task.
                registration.executor.execute(ResultDelivery(request, registration))
            }
            12 -> {
                val appName = target as String
                val completion = payload as CompletionSource
                try {
                    val fa = FirebaseApp.getInstance(appName)
                    // An IllegalStateException from delete is ignored, and the completion still
                    // succeeds with null; a failed lookup by name is passed to the completion as
                    // an exception.
                    try { fa.delete() } catch (ignored: IllegalStateException) {}
                    completion.setResult(null)
                } catch (e: Exception) { completion.setException(e) }
            }
            13 -> FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                .executeDartCallbackInBackgroundIsolate(target as Intent, payload as CountDownLatch)
            14 -> {
                val source = target as StateSource
                (payload as StateObserver).onStateChanged(source.state)
            }
            else -> (target as TypefaceTarget).applyTypeface(payload as Typeface)
        }
    }
}
