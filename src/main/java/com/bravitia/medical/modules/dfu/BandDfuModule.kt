/*
 * Lets JavaScript start and abort a firmware update of a BLE band through the Nordic DFU library.
 * start checks the package file and the address, registers the progress listener, then configures
 * a DfuServiceInitiator that hands the transfer to BandDfuService. Its promise settles once the
 * service is started, not when the update ends. Progress callbacks go through emit and reach JS as
 * "BandDfuProgress" events. The listening flag pairs registration in ensureListening with removal
 * in invalidate, so the listener is registered at most once per module instance.
 */
package com.bravitia.medical.modules.dfu

import android.content.Intent
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * React Native bridge over Nordic DFU (no.nordicsemi.android.dfu).
 *
 * The transfer itself runs in [BandDfuService]. This module is just the
 * JS-facing wrapper around [DfuServiceInitiator] plus a DfuProgressListener
 * adapter that re-emits progress as RN events.
 *
 * Event name on the JS bus: `BandDfuProgress`
 * Payload: { state: "connecting" | "starting" | "enablingDfuMode" | "uploading" |
 *           "validating" | "disconnecting" | "completed" | "aborted" | "error",
 *           percent: Int (progress on "uploading", 100 on "completed", otherwise -1),
 *           address: String,
 *           error:   String? (only on "aborted" and "error")
 *         }
 */
class BandDfuModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * True from the first ensureListening until invalidate; it keeps register and unregister calls
     * paired.
     */
    private var listening = false

    /**
     * Each callback maps to one state string; percent stays -1 except for uploading and completed,
     * and error is only set for aborted and error.
     */
    private val listener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            emit("connecting", address = deviceAddress)
        }
        override fun onDfuProcessStarting(deviceAddress: String) {
            emit("starting", address = deviceAddress)
        }
        override fun onEnablingDfuMode(deviceAddress: String) {
            emit("enablingDfuMode", address = deviceAddress)
        }
        override fun onFirmwareValidating(deviceAddress: String) {
            emit("validating", address = deviceAddress)
        }
        override fun onDeviceDisconnecting(deviceAddress: String?) {
            // The library may pass a null address here; an empty string keeps the "address" field
            // a string in every payload.
            emit("disconnecting", address = deviceAddress ?: "")
        }
        override fun onDfuCompleted(deviceAddress: String) {
            emit("completed", percent = 100, address = deviceAddress)
        }
        override fun onDfuAborted(deviceAddress: String) {
            emit("aborted", error = "aborted", address = deviceAddress)
        }
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            emit("uploading", percent = percent, address = deviceAddress)
        }
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            // The codes are joined as "error/errorType" and the message is appended; with error 5,
            // type 2 and no message this gives "5/2 ", trimmed to "5/2".
            emit("error", error = ("$error/$errorType " + (message ?: "")).trim(), address = deviceAddress)
        }
    }

    override fun getName(): String = "BandDfu"

    /**
     * Only the state and address are required; the other fields fall back to -1 and no error key.
     */
    private fun emit(state: String, percent: Int = -1, error: String? = null, address: String) {
        val payload: WritableMap = Arguments.createMap().apply {
            putString("state", state)
            putInt("percent", percent)
            putString("address", address)
            if (error != null) putString("error", error)
        }
        // Every JS subscriber to "BandDfuProgress" receives the event; the addListener and
        // removeListeners no-ops below do not filter it.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("BandDfuProgress", payload)
    }

    private fun ensureListening() {
        if (!listening) {
            DfuServiceListenerHelper.registerProgressListener(reactContext, listener)
            listening = true
        }
    }

    /**
     * Runs when the React context is torn down, so the listener is not left registered against a
     * dead context.
     */
    override fun invalidate() {
        if (listening) {
            DfuServiceListenerHelper.unregisterProgressListener(reactContext, listener)
            listening = false
        }
        super.invalidate()
    }

    /** Start a Nordic SecureDfu transfer. JS hands us the BLE address + a local .zip path. */
    @ReactMethod
    fun start(address: String, zipPath: String, promise: Promise) {
        val zip = File(zipPath.removePrefix("file://"))
        // Rejects missing paths, directories and any file under 1024 bytes, so a 512-byte file
        // fails with E_NO_PACKAGE.
        if (!zip.isFile || zip.length() < 1024) {
            promise.reject("E_NO_PACKAGE", "no DFU package at $zipPath")
            return
        }
        // Requires six hex pairs joined by colons in either case: "aa:BB:01:23:45:67" passes,
        // while "AA-BB-01-23-45-67" or five pairs fail.
        if (!address.matches(Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"))) {
            promise.reject("E_BAD_ADDRESS", "not a BLE address: $address")
            return
        }
        try {
            // Registered before the service starts, so the earliest callbacks, such as
            // "connecting", are not missed.
            ensureListening()
            // Android 8 and later need the channel before the foreground service can show its
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DfuServiceInitiator.createDfuNotificationChannel(reactContext)
            }
            // Drops the bond, allows buttonless Secure DFU, asks for a receipt every 10 packets
            // and waits 400 ms before each data object, then runs as a foreground service.
            DfuServiceInitiator(address)
                .setDeviceName("BRAVITIA")
                .setKeepBond(false)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .setPrepareDataObjectDelay(400L)
                .setForeground(true)
                .setDisableNotification(false)
                .setZip(zip.absolutePath)
                .start(reactContext, BandDfuService::class.java)
            // Only means the service was started; the outcome arrives later as "completed",
            // "aborted" or "error" events.
            promise.resolve(true)
        } catch (e: Exception) {
            // Any exception from the initiator is rejected as E_DFU_START; the listener stays
            // registered for a later attempt.
            promise.reject("E_DFU_START", e.message, e)
        }
    }

    /** Abort an in-flight DFU. Sends the action via local broadcast. */
    @ReactMethod
    fun abort(promise: Promise) {
        try {
            val intent = Intent(
                DfuBaseService.BROADCAST_ACTION
            ).apply {
                putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT)
            }
            // A local broadcast reaches only receivers in this process, which is where the DFU
            // service listens for the abort action.
            LocalBroadcastManager.getInstance(reactContext).sendBroadcast(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_DFU_ABORT", e.message, e)
        }
    }

    /**
     * Both are no-ops, so events are emitted whether or not JS has subscribed.
     */
    @ReactMethod fun addListener(eventName: String) { /* required by the RN event emitter; no-op */ }
    @ReactMethod fun removeListeners(count: Int) { /* required by the RN event emitter; no-op */ }
}
