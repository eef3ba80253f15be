/*
 * Lets the phone act as a BLE GATT peripheral for the JS layer through an Expo module. start
 * builds one primary service with a writable INBOX and a notify-only OUTBOX that carries a CCCD,
 * opens a GATT server, starts connectable advertising of the service UUID and starts a foreground
 * service. Requests from clients enter through gattServerCallback. INBOX writes become inboxWrite
 * events, and connection, MTU and subscription changes become connection events. notify sends only
 * to an address present in both connectedDevices and outboxSubscribers, and the callback fills
 * both of those sets. stop releases the server and advertiser and empties every per-device map.
 */
package com.elvibex.bleperipheral

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Standard Bluetooth Client Characteristic Configuration Descriptor.
private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Native module for the phone-as-BLE-peripheral role.
 *
 * Exposes:
 *   - start({ serviceUuid, inboxUuid, outboxUuid }): configure + open
 *     a GATT server with the chime service, make INBOX writable, make
 *     OUTBOX notifiable, start advertising. Idempotent.
 *   - stop(): tear down GATT server + advertising. Idempotent.
 *   - notify(deviceId, bytesBase64): notify a specific device's
 *     OUTBOX characteristic. Device must be connected AND subscribed.
 *
 * Events emitted on `inboxWrite` event:
 *   { deviceId: '<mac>', bytesBase64: '<base64>' }
 *
 * Events emitted on `connection` event:
 *   { deviceId, connected: boolean, mtu?: number, subscribed?: boolean }
 *
 * Events emitted on `peripheralError` event:
 *   { message: '<msg>' }
 */
class ChimeBlePeripheralModule : Module() {
    // These handles stay null until startInternal has returned from every setup call. They are
    // then assigned together, and stopInternal nulls them together, so a start that throws midway
    // leaves them null and running false.
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var gattServer: BluetoothGattServer? = null
    private var inboxChar: BluetoothGattCharacteristic? = null
    private var outboxChar: BluetoothGattCharacteristic? = null
    private var advertiseCallback: AdvertiseCallback? = null
    // Keyed by device.address. An entry is added on STATE_CONNECTED and removed on
    // STATE_DISCONNECTED, and notify looks up the BluetoothDevice here by the deviceId that JS
    // passes in. Concurrent maps let the callback and the module functions touch these without
    // extra locking.
    private val connectedDevices = ConcurrentHashMap<String, BluetoothDevice>()
    // Holds the addresses whose last OUTBOX CCCD write enabled notifications. It gates notify and
    // answers CCCD reads.
    private val outboxSubscribers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Per-device last-seen connection state, used to emit one event per
    // transition when the same state is reported more than once.
    private val lastConnectionState = ConcurrentHashMap<String, Int>()

    // Per-device INBOX long write: the prepared fragments, placed at their offsets, until the
    // client executes or cancels it.
    private val preparedWrites = ConcurrentHashMap<String, ByteArray>()

    // Set true only as the last field assignment of a successful startInternal, and set false by
    // stopInternal. Both start and stop consult it before doing any work.
    private var running: Boolean = false

    override fun definition() =
        ModuleDefinition {
            Name("ChimeBlePeripheral")

            Events("inboxWrite", "connection", "peripheralError")

            // All three UUIDs must arrive as strings, otherwise the call fails with ERR_BAD_ARGS.
            // A string that is not a valid UUID makes UUID.fromString throw, and asCoded turns
            // that into ERR_BLE_PERIPHERAL.
            AsyncFunction("start") { args: Map<String, Any?>, promise: Promise ->
                try {
                    // While running, the new UUIDs are ignored, so using a different service needs
                    // stop first.
                    if (running) {
                        promise.resolve(null)
                        return@AsyncFunction
                    }
                    val serviceUuid =
                        UUID.fromString(args["serviceUuid"] as? String ?: throw CodedException("ERR_BAD_ARGS", "serviceUuid required", null))
                    val inboxUuid =
                        UUID.fromString(args["inboxUuid"] as? String ?: throw CodedException("ERR_BAD_ARGS", "inboxUuid required", null))
                    val outboxUuid =
                        UUID.fromString(args["outboxUuid"] as? String ?: throw CodedException("ERR_BAD_ARGS", "outboxUuid required", null))
                    // startInternal does the Bluetooth work. Any CodedException it throws reaches
                    // the promise unchanged.
                    startInternal(serviceUuid, inboxUuid, outboxUuid)
                    promise.resolve(null)
                } catch (err: Throwable) {
                    Log.w(TAG, "start failed", err)
                    // asCoded keeps CodedException codes and wraps any other throwable, so JS
                    // always receives a coded rejection.
                    promise.reject(asCoded(err))
                }
            }

            // Calling stop when the peripheral is not running resolves without doing anything,
            // because stopInternal returns early.
            AsyncFunction("stop") { promise: Promise ->
                try {
                    stopInternal()
                    promise.resolve(null)
                } catch (err: Throwable) {
                    Log.w(TAG, "stop failed", err)
                    promise.reject(asCoded(err))
                }
            }

            // The checks run in a fixed order (server, OUTBOX, connected device, subscription) and
            // each failure has its own code. A device that is connected but not subscribed
            // therefore fails with ERR_NOT_SUBSCRIBED before any bytes are decoded.
            AsyncFunction("notify") { deviceId: String, bytesBase64: String, promise: Promise ->
                try {
                    val server =
                        gattServer
                            ?: throw CodedException("ERR_NOT_RUNNING", "Peripheral not started", null)
                    val char =
                        outboxChar
                            ?: throw CodedException("ERR_NOT_RUNNING", "OUTBOX not configured", null)
                    val device =
                        connectedDevices[deviceId]
                            ?: throw CodedException("ERR_NO_DEVICE", "Device $deviceId not connected", null)
                    if (!outboxSubscribers.contains(deviceId)) {
                        throw CodedException("ERR_NOT_SUBSCRIBED", "Device $deviceId not subscribed to OUTBOX", null)
                    }
                    // Base64 input that cannot be decoded throws here and is rejected as
                    // ERR_BLE_PERIPHERAL.
                    val bytes = Base64.decode(bytesBase64, Base64.NO_WRAP)
                    char.value = bytes
                    // The four-argument overload returns a BluetoothStatusCodes int rather than a
                    // boolean. Passing false for confirm sends a notification, not an indication,
                    // so no client acknowledgement is awaited.
                    val result = server.notifyCharacteristicChanged(device, char, false, bytes)
                    if (result != BluetoothStatusCodes.SUCCESS) {
                        throw CodedException("ERR_NOTIFY_FAILED", "notifyCharacteristicChanged returned false", null)
                    }
                    promise.resolve(null)
                } catch (err: Throwable) {
                    Log.w(TAG, "notify failed", err)
                    promise.reject(asCoded(err))
                }
            }

            // Synchronous, so JS reads the flag without a promise.
            Function("isRunning") {
                running
            }
        }

    // MARK: Setup

    private fun startInternal(
        serviceUuid: UUID,
        inboxUuid: UUID,
        outboxUuid: UUID,
    ) {
        // Without a React context there is nothing to get system services or check permissions
        // from.
        val ctx: Context =
            appContext.reactContext
                ?: throw CodedException("ERR_NO_CONTEXT", "Missing context", null)

        // Both runtime permissions are checked before any Bluetooth call. This code never prompts
        // for them, it only fails with ERR_PERMISSION.
        requirePermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
        requirePermission(ctx, Manifest.permission.BLUETOOTH_ADVERTISE)

        val manager =
            ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: throw CodedException("ERR_NO_BLUETOOTH", "BluetoothManager unavailable", null)
        val adapter =
            manager.adapter
                ?: throw CodedException("ERR_NO_BLUETOOTH", "BluetoothAdapter unavailable", null)
        // An adapter that exists but is disabled fails here rather than at openGattServer.
        if (!adapter.isEnabled) throw CodedException("ERR_BT_OFF", "Bluetooth is off", null)
        val advertiser =
            adapter.bluetoothLeAdvertiser
                ?: throw CodedException("ERR_NO_ADVERTISER", "BLE advertiser unavailable on this device", null)

        // Build the GATT service.
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Accepts writes both with and without response. Only the with-response kind arrives with
        // responseNeeded true in onCharacteristicWriteRequest.
        val inbox =
            BluetoothGattCharacteristic(
                inboxUuid,
                (
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE
                ),
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        service.addCharacteristic(inbox)

        // Permissions 0 means the OUTBOX value cannot be read or written by clients. Data leaves
        // only through notify.
        val outbox =
            BluetoothGattCharacteristic(
                outboxUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0,
            )
        // The CCCD must be writable for clients to subscribe. Reads of it are answered from
        // outboxSubscribers, not from a stored descriptor value.
        val cccd =
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        outbox.addDescriptor(cccd)
        service.addCharacteristic(outbox)

        // gattServerCallback starts receiving events as soon as the server is open, which is
        // before the fields below are assigned.
        val server =
            manager.openGattServer(ctx, gattServerCallback)
                ?: throw CodedException("ERR_OPEN_GATT", "openGattServer returned null", null)
        server.addService(service)

        // Start advertising.
        val settings =
            AdvertiseSettings
                .Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build()
        // Leaving out the device name leaves room for the 128-bit service UUID in the
        // advertisement, and scanners filter on that UUID.
        val data =
            AdvertiseData
                .Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(serviceUuid))
                .build()
        // Only failure is handled. A failed advertise leaves running true and the GATT server
        // open, and JS learns of it only through peripheralError.
        val cb =
            object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    Log.w(TAG, "Advertise start failed: $errorCode")
                    sendEvent(
                        "peripheralError",
                        mapOf("message" to "Advertise start failed: $errorCode"),
                    )
                }
            }
        // Returns right away, and a failure is reported later through cb. stopInternal must pass
        // this same callback instance to stopAdvertising.
        advertiser.startAdvertising(settings, data, cb)

        this.bluetoothManager = manager
        this.bluetoothAdapter = adapter
        this.advertiser = advertiser
        this.gattServer = server
        this.inboxChar = inbox
        this.outboxChar = outbox
        this.advertiseCallback = cb
        this.running = true

        // Runs after running is set. A failure here is reported as peripheralError but does not
        // reject start.
        startForegroundService(ctx)

        Log.i(TAG, "Started: service=$serviceUuid")
    }

    private fun startForegroundService(ctx: Context) {
        try {
            val intent = ChimeBleForegroundService.startIntent(ctx)
            ctx.startForegroundService(intent)
        } catch (err: Throwable) {
            Log.w(TAG, "Could not start foreground service", err)
            sendEvent(
                "peripheralError",
                mapOf("message" to "Foreground service start failed: ${err.message ?: err.toString()}"),
            )
        }
    }

    // Exceptions are only logged, so stop still completes.
    private fun stopForegroundService(ctx: Context) {
        try {
            val intent = ChimeBleForegroundService.stopIntent(ctx)
            ctx.stopService(intent)
        } catch (err: Throwable) {
            Log.w(TAG, "stopService threw", err)
        }
    }

    // Each teardown call sits in its own try, so a throwing stopAdvertising still lets the server
    // close and the state reset.
    private fun stopInternal() {
        if (!running) return
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (err: Throwable) {
            Log.w(TAG, "stopAdvertising threw", err)
        }
        try {
            gattServer?.close()
        } catch (err: Throwable) {
            Log.w(TAG, "gattServer.close threw", err)
        }
        bluetoothManager = null
        bluetoothAdapter = null
        advertiser = null
        gattServer = null
        inboxChar = null
        outboxChar = null
        advertiseCallback = null
        // Emptying the maps means a later start sees no stale subscribers, dedupe state or
        // half-finished long writes.
        connectedDevices.clear()
        outboxSubscribers.clear()
        lastConnectionState.clear()
        preparedWrites.clear()
        running = false
        // If the context is gone by now, the foreground service is not stopped here.
        appContext.reactContext?.let { stopForegroundService(it) }
        Log.i(TAG, "Stopped")
    }

    // Throws ERR_PERMISSION rather than returning a result, so startInternal stops at the first
    // permission that is missing.
    private fun requirePermission(
        ctx: Context,
        perm: String,
    ) {
        if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED) {
            throw CodedException("ERR_PERMISSION", "Missing runtime permission: $perm", null)
        }
    }

    // Created once with the module and reused by every openGattServer call, so the state it reads
    // belongs to whichever start is current.
    private val gattServerCallback =
        object : BluetoothGattServerCallback() {
            override fun onConnectionStateChange(
                device: BluetoothDevice,
                status: Int,
                newState: Int,
            ) {
                // Dedupe by (address, newState) so JS sees one event per transition.
                val prev = lastConnectionState[device.address]
                // For example, two STATE_CONNECTED reports for one address produce one event,
                // because the second finds prev equal to newState.
                if (prev == newState) return
                lastConnectionState[device.address] = newState

                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connectedDevices[device.address] = device
                        Log.i(TAG, "Connected: ${device.address}")
                        sendEvent(
                            "connection",
                            mapOf("deviceId" to device.address, "connected" to true),
                        )
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connectedDevices.remove(device.address)
                        outboxSubscribers.remove(device.address)
                        // Forgetting the state here means a later reconnect from the same address
                        // compares against null and is reported again.
                        lastConnectionState.remove(device.address)
                        preparedWrites.remove(device.address)
                        Log.i(TAG, "Disconnected: ${device.address} (status=$status)")
                        sendEvent(
                            "connection",
                            mapOf("deviceId" to device.address, "connected" to false),
                        )
                    }
                    else -> { /* ignore STATE_CONNECTING / STATE_DISCONNECTING */ }
                }
            }

            // Always reports connected true, because an MTU exchange can only happen on a live
            // link.
            override fun onMtuChanged(
                device: BluetoothDevice,
                mtu: Int,
            ) {
                // Report the negotiated MTU as a connection event; it isn't
                // stored here.
                sendEvent(
                    "connection",
                    mapOf(
                        "deviceId" to device.address,
                        "connected" to true,
                        "mtu" to mtu,
                    ),
                )
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray,
            ) {
                // Writes to anything other than INBOX get GATT_FAILURE. After stop, inboxChar is
                // null, so every write is rejected this way.
                if (characteristic.uuid != inboxChar?.uuid) {
                    if (responseNeeded) {
                        gattServer?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            offset,
                            null,
                        )
                    }
                    return
                }
                // The acknowledgement is sent before the event. A prepared-write fragment is
                // echoed back, as the client checks it, and kept at its offset; the whole payload
                // is sent as one event when the client executes the long write.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, if (preparedWrite) value else null)
                }
                if (preparedWrite) {
                    val joined = preparedWrites[device.address] ?: ByteArray(0)
                    // Each fragment is copied at its offset into a buffer that grows to the
                    // furthest end seen. For example, 18 bytes at offset 0 give 18 bytes, and then
                    // 18 bytes at offset 18 grow it to 36. Any gap is zero-filled by copyOf.
                    preparedWrites[device.address] =
                        joined.copyOf(maxOf(joined.size, offset + value.size)).also { value.copyInto(it, offset) }
                    return
                }
                // A plain write is reported at once as its own inboxWrite event.
                val b64 = Base64.encodeToString(value, Base64.NO_WRAP)
                sendEvent(
                    "inboxWrite",
                    mapOf("deviceId" to device.address, "bytesBase64" to b64),
                )
            }

            override fun onExecuteWrite(
                device: BluetoothDevice,
                requestId: Int,
                execute: Boolean,
            ) {
                // Ends a long write: the joined fragments become one inboxWrite, or are dropped
                // when the client cancels.
                val joined = preparedWrites.remove(device.address)
                // Execute and cancel are both acknowledged with success, even when no fragments
                // were queued for this device.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                // A cancel, or an execute with nothing queued, emits no event. The map entry was
                // already removed above in either case.
                if (execute && joined != null) {
                    val b64 = Base64.encodeToString(joined, Base64.NO_WRAP)
                    sendEvent(
                        "inboxWrite",
                        mapOf("deviceId" to device.address, "bytesBase64" to b64),
                    )
                }
            }

            override fun onDescriptorReadRequest(
                device: BluetoothDevice,
                requestId: Int,
                offset: Int,
                descriptor: BluetoothGattDescriptor,
            ) {
                // The OUTBOX CCCD is the only descriptor. A read returns the client's own setting.
                val value =
                    if (outboxSubscribers.contains(device.address)) {
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    } else {
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    }
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }

            override fun onDescriptorWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                descriptor: BluetoothGattDescriptor,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray,
            ) {
                if (descriptor.uuid == CCCD_UUID &&
                    descriptor.characteristic.uuid == outboxChar?.uuid
                ) {
                    // Only a first byte of 0x01 (notifications) counts as subscribed. An empty
                    // value, or 0x02 for indications, unsubscribes the address.
                    val enabled =
                        value.isNotEmpty() &&
                            value[0].toInt() == 0x01
                    if (enabled) {
                        outboxSubscribers.add(device.address)
                        Log.i(TAG, "OUTBOX subscribed: ${device.address}")
                    } else {
                        outboxSubscribers.remove(device.address)
                        Log.i(TAG, "OUTBOX unsubscribed: ${device.address}")
                    }
                    // Emitted on every CCCD write, including a repeat of the current setting, so
                    // JS may see the same subscribed value twice.
                    sendEvent(
                        "connection",
                        mapOf(
                            "deviceId" to device.address,
                            "connected" to true,
                            "subscribed" to enabled,
                        ),
                    )
                }
                // Writes to any other descriptor are still answered with success, but nothing is
                // stored for them.
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        null,
                    )
                }
            }
        }

    // err.message can be null, so toString() supplies the message instead.
    private fun asCoded(err: Throwable): CodedException {
        return if (err is CodedException) err else CodedException("ERR_BLE_PERIPHERAL", err.message ?: err.toString(), err)
    }

    // TAG labels every log line from this module.
    companion object {
        private const val TAG = "ChimeBlePeripheral"
    }
}
