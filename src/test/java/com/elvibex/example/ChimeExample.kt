/*
 * Runs the modules end to end in one Robolectric test and prints each step. It lists the module
 * infos of BufferForArrayPackage, then has the BLE peripheral serve a central, then starts Tor and
 * publishes an onion service. Last, two Wi-Fi Direct modules labelled alice and bob discover each
 * other and form a group. The labels given to hostModules make each call, outcome and event print,
 * so the output reads as a transcript. It makes no assertions of its own.
 */
package com.elvibex.example

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.util.Base64
import com.elvibex.bleperipheral.ChimeBleForegroundService
import com.elvibex.host.HostedModule
import com.elvibex.host.hostModules
import com.elvibex.radio.ShadowGattServerRadio
import com.elvibex.radio.ShadowWifiP2pRadio
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import to.melvovia.b4a.BufferForArrayPackage
import java.util.UUID

/**
 * The start. It plays the host's part for all four modules, as Expo and React Native would, and
 * what the OS and other devices do, through Robolectric and the device stand-ins in stubs/. Run
 * it with `mvn test -Dtest=ChimeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ChimeExample {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    bufferForArray()
    // The labelled host prints every call; this same phone serves the BLE and Tor parts.
    val phone = hostModules(app, "alice")
    blePeripheral(phone.getValue("ChimeBlePeripheral"))
    tor(phone.getValue("ChimeTor"))
    // A second host, labelled bob, gets its own Wi-Fi Direct module on the same app and radio, so
    // the two can find each other.
    wifiDirect(phone.getValue("ChimeWifiDirect"), hostModules(app, "bob").getValue("ChimeWifiDirect"))
  }

  private fun bufferForArray() {
    println("== BufferForArray, as React Native asks for it")
    val pkg = BufferForArrayPackage()
    // Prints each module info the package reports, keyed by module name.
    for ((key, info) in pkg.reactModuleInfoProvider.getReactModuleInfos()) {
      println(
        "module info $key: name=${info.name()} className=${info.className()} " +
          "isCxxModule=${info.isCxxModule} isTurboModule=${info.isTurboModule} needsEagerInit=${info.needsEagerInit()}",
      )
    }
    // Asks the package for its module by name, with a bridge context made for the app.
    println("getModule(BufferForArray) -> ${pkg.getModule(BufferForArrayPackage.NAME, BridgeReactContext(app))}")
  }

  private fun blePeripheral(ble: HostedModule) {
    println("\n== ChimeBlePeripheral")
    // The user grants the permissions, and Bluetooth is on.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val service = UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb")
    val inbox = UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb")
    val outbox = UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb")
    // The result is not checked here, but every BLE step below needs this start to have succeeded.
    ble.callAsync("start", mapOf("serviceUuid" to "$service", "inboxUuid" to "$inbox", "outboxUuid" to "$outbox"))

    // The OS starts the foreground service that the module asked for.
    val fgs = Robolectric.buildService(ChimeBleForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    // The content text of the foreground notification shows that the service reached
    // startForeground.
    println("foreground notification: " + shadowOf(fgs).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

    // A central connects, subscribes to OUTBOX, writes INBOX and is notified.
    val radio = ShadowGattServerRadio.latest!!
    val central = adapter.getRemoteDevice("11:22:33:44:55:66")
    radio.notifyConnection(central)
    val gatt = radio.server.getService(service)
    val cccd = gatt.getCharacteristic(outbox).getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
    // Writing 1 to the OUTBOX CCCD subscribes the central; without it, notify would reject with
    // ERR_NOT_SUBSCRIBED.
    radio.gattServerCallback.onDescriptorWriteRequest(central, 1, cccd, false, true, 0, byteArrayOf(1))
    // An inbox write of "hello" that asks for a response; the module emits it as an inboxWrite
    // event in Base64.
    radio.notifyOnCharacteristicWriteRequest(central, 2, gatt.getCharacteristic(inbox), false, true, 0, "hello".toByteArray())
    ble.callAsync("notify", central.address, Base64.encodeToString("hi there".toByteArray(), Base64.NO_WRAP))
    // The last notified payload is turned back into text, so this prints "hi there".
    println("the central received: " + String(radio.notified.last().second))
    ble.call("isRunning")
    ble.callAsync("stop")
    ble.call("isRunning")
  }

  private fun tor(tor: HostedModule) {
    println("\n== ChimeTor")
    tor.callAsync("startTor")
    // Tor reports from another thread, so this polls the events until a status text starts with
    // "tor started".
    tor.awaitEvent("onStatus") { (it["text"] as String).startsWith("tor started") }
    // A fixed 32-byte seed of 0 to 31, the same one the Tor test uses, so the published address is
    // the same on each run.
    val seed = ByteArray(32) { it.toByte() }
    // The port is passed as a Double, the way a JavaScript number arrives.
    tor.callAsync("publishOnion", 8080.0, Base64.encodeToString(seed, Base64.NO_WRAP))
    tor.call("isRunning")
    tor.callAsync("stopTor")
    tor.awaitEvent("onStatus") { it["text"] == "tor stopped" }
  }

  private fun wifiDirect(alice: HostedModule, bob: HostedModule) {
    println("\n== ChimeWifiDirect, two phones")
    // Wi-Fi Direct must be a reported system feature for isAvailable to return true.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    val radio: ShadowWifiP2pRadio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE))
    val main = shadowOf(Looper.getMainLooper())
    alice.call("isAvailable")
    alice.callAsync("startDiscovery", mapOf("username" to "alice", "serviceId" to "alice-key", "tcpPort" to 7001.0))
    // The OS tells the first phone its own device.
    val aliceDevice = radio.phones.values.first().device
    // The receiver handles the broadcast only when the main looper runs, hence the idle before
    // getOwnDeviceName.
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, aliceDevice))
    main.idle()
    alice.call("getOwnDeviceName")
    bob.callAsync("startDiscovery", mapOf("username" to "bob", "serviceId" to "bob-key", "tcpPort" to 7002.0))
    main.idle()

    val bobAddress = radio.phones.values.last().device.deviceAddress
    // An intent of 15, the top of the range the module clamps to.
    alice.callAsync("connect", bobAddress, 15.0)
    alice.callAsync("createGroup")
    // The OS forms the group that alice owns, with bob in it.
    radio.setGroupInfo(
      radio.phones.keys.first(),
      WifiP2pGroup().apply {
        networkName = "DIRECT-xy-alice"
        passphrase = "chime-pass"
        setIsGroupOwner(true)
        owner = aliceDevice
        addClient(WifiP2pDevice().apply { deviceAddress = bobAddress })
      },
    )
    alice.callAsync("getGroupInfo")
    alice.callAsync("stopDiscovery")
    bob.callAsync("stopDiscovery")
    alice.call("isRunning")
  }
}
