/*
 * Drives the ChimeBlePeripheral module through the test host against Robolectric's Bluetooth
 * adapter and ShadowGattServerRadio. The radio records responses and notifications, and tests play
 * the central's side by calling the server callback directly. Each test starts the peripheral with
 * the three UUIDs, then checks one area: the GATT layout and advertising, teardown on stop,
 * connection events, plain and long inbox writes, the preconditions of notify, or the refusals of
 * start. The @Before grant and enable matter because start is refused without the permissions or
 * with Bluetooth off.
 */
package com.elvibex.bleperipheral

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.util.Base64
import com.elvibex.host.hostModules
import com.elvibex.radio.ShadowGattServerRadio
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChimeBlePeripheralModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Modules are keyed by their definition name; getValue throws if no listed module has this name.
   */
  private val ble = hostModules(app).getValue("ChimeBlePeripheral")
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val central = adapter.getRemoteDevice("11:22:33:44:55:66")
  private val serviceUuid = UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb")
  private val inboxUuid = UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb")
  private val outboxUuid = UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb")
  /**
   * The standard Client Characteristic Configuration descriptor, through which a central
   * subscribes to OUTBOX.
   */
  private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  /**
   * Passed as the argument of start; dropping any key makes start reject with ERR_BAD_ARGS, as the
   * last test shows.
   */
  private val uuids =
    mapOf("serviceUuid" to "$serviceUuid", "inboxUuid" to "$inboxUuid", "outboxUuid" to "$outboxUuid")

  @Before
  fun grantAndEnable() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    shadowOf(adapter).setEnabled(true)
  }

  /**
   * start must resolve null, and the radio it returns is the latest server opened, which is the
   * one this start made.
   */
  private fun startPeripheral(): ShadowGattServerRadio {
    assertEquals("resolved null", ble.callAsync("start", uuids).toString())
    return ShadowGattServerRadio.latest!!
  }

  private fun characteristic(radio: ShadowGattServerRadio, uuid: UUID) =
    radio.server.getService(serviceUuid).getCharacteristic(uuid)

  /**
   * Plays a central writing the OUTBOX CCCD with request id 7 and a response asked for. Writing 1
   * subscribes and 0 unsubscribes, and the transition test expects 2 to produce subscribed false
   * as well.
   */
  private fun writeCccd(radio: ShadowGattServerRadio, value: Int) {
    val cccd = characteristic(radio, outboxUuid).getDescriptor(cccdUuid)
    radio.gattServerCallback.onDescriptorWriteRequest(central, 7, cccd, false, true, 0, byteArrayOf(value.toByte()))
  }

  /**
   * Takes ints so 0xca and 0xfe need no casts, and encodes without line breaks; for example,
   * b64(1) is "AQ==".
   */
  private fun b64(vararg bytes: Int) = Base64.encodeToString(ByteArray(bytes.size) { bytes[it].toByte() }, Base64.NO_WRAP)

  @Test
  fun startServesInboxAndOutboxAdvertisesAndStartsTheForegroundService() {
    val radio = startPeripheral()

    val inbox = characteristic(radio, inboxUuid)
    // The inbox properties are compared as a whole bit mask, so both write kinds must be set and
    // nothing else.
    val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
    assertEquals(writable, inbox.properties)
    val outbox = characteristic(radio, outboxUuid)
    assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY, outbox.properties)
    assertNotNull(outbox.getDescriptor(cccdUuid))
    val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
    // Exactly one advertisement, carrying only the service UUID.
    assertEquals(1, advertiser.advertisementRequestCount)
    assertEquals(serviceUuid, advertiser.lastAdvertisingData.serviceUuids.single().uuid)
    assertEquals(true, ble.call("isRunning"))

    val started = shadowOf(app).nextStartedService
    assertEquals(ChimeBleForegroundService::class.java.name, started.component!!.className)
    // Robolectric only records the started intent, so the test builds the service from it and runs
    // onStartCommand to see the foreground notification.
    val service = Robolectric.buildService(ChimeBleForegroundService::class.java, started).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun stopClosesEverythingAndLaterNotifyFails() {
    val radio = startPeripheral()
    // The central is connected and subscribed first, so the later ERR_NOT_RUNNING can only come
    // from the stop.
    radio.notifyConnection(central)
    writeCccd(radio, 1)

    assertEquals("resolved null", ble.callAsync("stop").toString())

    assertEquals(false, ble.call("isRunning"))
    assertTrue(radio.isClosed)
    assertEquals(ChimeBleForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals("ERR_NOT_RUNNING", ble.callAsync("notify", central.address, b64(1)).code)
  }

  @Test
  fun subscribedCentralReceivesNotifyAndEachTransitionIsOneEvent() {
    val radio = startPeripheral()
    radio.notifyConnection(central)
    // The duplicate connection callback must not add an event: the expected list holds only one
    // plain connected true.
    radio.notifyConnection(central)
    // The MTU change becomes its own event, with mtu 185 added.
    radio.gattServerCallback.onMtuChanged(central, 185)
    writeCccd(radio, 1)

    assertEquals("resolved null", ble.callAsync("notify", central.address, b64(0xca, 0xfe)).toString())
    assertEquals(central.address, radio.notified.single().first)
    assertArrayEquals(byteArrayOf(0xca.toByte(), 0xfe.toByte()), radio.notified.single().second)

    writeCccd(radio, 2)
    radio.notifyDisconnection(central)
    val id = central.address
    // Each event repeats connected true while connected. mtu and subscribed appear only in the
    // event of the change that set them, not in later ones.
    assertEquals(
      listOf(
        mapOf("deviceId" to id, "connected" to true),
        mapOf("deviceId" to id, "connected" to true, "mtu" to 185),
        mapOf("deviceId" to id, "connected" to true, "subscribed" to true),
        mapOf("deviceId" to id, "connected" to true, "subscribed" to false),
        mapOf("deviceId" to id, "connected" to false),
      ),
      ble.events("connection"),
    )
  }

  @Test
  fun inboxWriteIsBase64AndAnsweredOnlyWhenAsked() {
    val radio = startPeripheral()
    radio.notifyConnection(central)
    val inbox = characteristic(radio, inboxUuid)

    // responseNeeded is true for request 1 and false for request 2. So one response is recorded,
    // while both writes become events.
    radio.notifyOnCharacteristicWriteRequest(central, 1, inbox, false, true, 0, byteArrayOf(1, 2, 3))
    radio.notifyOnCharacteristicWriteRequest(central, 2, inbox, false, false, 0, byteArrayOf(4))
    assertEquals(1, radio.responses.size)
    // A write to another characteristic is refused and is no inboxWrite.
    radio.gattServerCallback.onCharacteristicWriteRequest(central, 3, characteristic(radio, outboxUuid), false, true, 0, byteArrayOf(9))
    // The refused write still gets a response, which raises the count to 2, but it yields no
    // event.
    assertEquals(2, radio.responses.size)

    assertEquals(
      listOf(
        mapOf("deviceId" to central.address, "bytesBase64" to b64(1, 2, 3)),
        mapOf("deviceId" to central.address, "bytesBase64" to b64(4)),
      ),
      ble.events("inboxWrite"),
    )
  }

  @Test
  fun longInboxWriteIsAnsweredAndArrivesWholeWhenExecuted() {
    val radio = startPeripheral()
    radio.notifyConnection(central)
    val inbox = characteristic(radio, inboxUuid)

    // Prepared writes at offsets 0 and 2 are only buffered, so no event arrives before the
    // execute.
    radio.notifyOnCharacteristicWriteRequest(central, 1, inbox, true, true, 0, byteArrayOf(1, 2))
    radio.notifyOnCharacteristicWriteRequest(central, 2, inbox, true, true, 2, byteArrayOf(3))
    assertTrue(ble.events("inboxWrite").isEmpty())
    radio.gattServerCallback.onExecuteWrite(central, 3, true)
    // A cancelled long write is answered and dropped.
    radio.notifyOnCharacteristicWriteRequest(central, 4, inbox, true, true, 0, byteArrayOf(9))
    radio.gattServerCallback.onExecuteWrite(central, 5, false)

    // Five responses: two prepared writes, the execute, the cancelled prepared write and the
    // cancel. responses[1] echoes the value of the second prepared write.
    assertEquals(5, radio.responses.size)
    assertArrayEquals(byteArrayOf(3), radio.responses[1])
    // Only the executed write arrives, joined in offset order as 1, 2, 3.
    assertEquals(listOf(mapOf("deviceId" to central.address, "bytesBase64" to b64(1, 2, 3))), ble.events("inboxWrite"))
  }

  @Test
  fun notifyNeedsAConnectedSubscribedDevice() {
    val radio = startPeripheral()
    // The refusals come in this order: a device that never connected, then a connected device that
    // never subscribed, then one whose subscription was turned off by writing 0.
    assertEquals("ERR_NO_DEVICE", ble.callAsync("notify", central.address, b64(1)).code)
    radio.notifyConnection(central)
    assertEquals("ERR_NOT_SUBSCRIBED", ble.callAsync("notify", central.address, b64(1)).code)
    writeCccd(radio, 1)
    writeCccd(radio, 0)
    assertEquals("ERR_NOT_SUBSCRIBED", ble.callAsync("notify", central.address, b64(1)).code)
    assertTrue(radio.notified.isEmpty())
  }

  @Test
  fun startRefusesMissingUuidPermissionOrBluetooth() {
    // The first refusal has Bluetooth on and permissions granted. Bluetooth then stays off when
    // the permission is denied, yet the code is ERR_PERMISSION, so the permission check must come
    // before the Bluetooth check.
    assertEquals("ERR_BAD_ARGS", ble.callAsync("start", uuids - "inboxUuid").code)

    shadowOf(adapter).setEnabled(false)
    assertEquals("ERR_BT_OFF", ble.callAsync("start", uuids).code)

    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    assertEquals("ERR_PERMISSION", ble.callAsync("start", uuids).code)
    assertEquals(false, ble.call("isRunning"))
    // No refused start leaves the peripheral running or starts the foreground service.
    assertNull(shadowOf(app).nextStartedService)
  }
}
