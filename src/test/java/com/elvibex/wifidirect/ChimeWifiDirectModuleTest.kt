/*
 * Runs two ChimeWifiDirect modules, alice and bob, on one app against ShadowWifiP2pRadio. The
 * radio keeps a phone per channel and records connects. It also lets a test set group and
 * connection info or make the next action fail. The tests cover feature availability, discovery
 * with its stop and refresh, clamping of the group owner intent, the single BUSY retry, the group
 * calls and the system broadcasts. Many answers arrive on the main looper, so tests idle it before
 * checking events.
 */
package com.elvibex.wifidirect

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.elvibex.host.hostModules
import com.elvibex.radio.ShadowWifiP2pRadio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChimeWifiDirectModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Two separate hosts, so each module opens its own channel. alice starts first in every test,
   * which is why she takes the first phone and the address ending in 1.
   */
  private val alice = hostModules(app).getValue("ChimeWifiDirect")
  private val bob = hostModules(app).getValue("ChimeWifiDirect")
  private val radio: ShadowWifiP2pRadio =
    Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE))
  private val looper = shadowOf(Looper.getMainLooper())

  private fun options(username: String, port: Double) =
    mapOf("username" to username, "serviceId" to "$username-key", "tcpPort" to port)

  /**
   * The peerFound body the tests expect. deviceName comes from the last address character, so
   * 02:00:00:00:00:02 gives "Phone 2", and the port arrives as an Int.
   */
  private fun peer(username: String, address: String, port: Int) =
    mapOf(
      "deviceAddress" to address,
      "deviceName" to "Phone " + address.last(),
      "username" to username,
      "serviceRecord" to mapOf("serviceId" to "$username-key", "tcpPort" to port),
    )

  /**
   * Idling after both starts delivers the discovery results to both modules.
   */
  private fun discoverBoth() {
    assertEquals("resolved null", alice.callAsync("startDiscovery", options("alice", 7001.0)).toString())
    assertEquals("resolved null", bob.callAsync("startDiscovery", options("bob", 7002.0)).toString())
    looper.idle()
  }

  @Test
  fun isAvailableFollowsTheWifiDirectFeature() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false)
    assertEquals(false, alice.call("isAvailable"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    assertEquals(true, alice.call("isAvailable"))
  }

  @Test
  fun startDiscoveryAdvertisesAndFindsTheOtherPhone() {
    discoverBoth()

    assertEquals(true, alice.call("isRunning"))
    assertEquals(listOf(peer("bob", "02:00:00:00:00:02", 7002)), alice.events("peerFound"))
    assertEquals(listOf(peer("alice", "02:00:00:00:00:01", 7001)), bob.events("peerFound"))
    // A second start while running changes nothing.
    assertEquals("resolved null", alice.callAsync("startDiscovery", options("carol", 7003.0)).toString())
    looper.idle()
    assertEquals(1, radio.phones.values.first().services.size)
    assertEquals(1, bob.events("peerFound").size)
  }

  @Test
  fun stopDiscoveryStopsAdvertisingAndListening() {
    discoverBoth()

    assertEquals("resolved null", alice.callAsync("stopDiscovery").toString())

    assertEquals(false, alice.call("isRunning"))
    // Stopping removes alice's advertised service, so bob's refresh adds no peerFound.
    assertTrue(radio.phones.values.first().services.isEmpty())
    assertEquals("resolved null", bob.callAsync("refreshServiceDiscovery").toString())
    looper.idle()
    assertEquals(1, bob.events("peerFound").size)
  }

  @Test
  fun refreshServiceDiscoveryFindsPeersAgainOnlyWhileRunning() {
    discoverBoth()

    // A refresh while running reports bob again, giving a second peerFound for the same peer, so
    // repeats are not filtered.
    assertEquals("resolved null", alice.callAsync("refreshServiceDiscovery").toString())
    looper.idle()
    assertEquals(2, alice.events("peerFound").size)

    alice.callAsync("stopDiscovery")
    // After the stop, refresh still resolves but reports nothing, so the count stays at 2.
    assertEquals("resolved null", alice.callAsync("refreshServiceDiscovery").toString())
    looper.idle()
    assertEquals(2, alice.events("peerFound").size)
  }

  @Test
  fun connectClampsGroupOwnerIntent() {
    assertEquals("resolved null", alice.callAsync("connect", "02:00:00:00:00:02", 20.0).toString())
    assertEquals("resolved null", alice.callAsync("connect", "02:00:00:00:00:02", -3.0).toString())
    assertEquals("resolved null", alice.callAsync("connect", "02:00:00:00:00:02", null).toString())

    // 20 clamps to 15 and -3 to 0, while null is passed on as -1.
    assertEquals(listOf(15, 0, -1), radio.connects.map { it.groupOwnerIntent })
    assertEquals("02:00:00:00:00:02", radio.connects.first().deviceAddress)
  }

  @Test
  fun connectRetriesOnceWhenBusyThenRejects() {
    val outcome = alice.start("connect", "02:00:00:00:00:02", 7.0)
    // runOneTask runs a single looper task, so the failure can be set just before connect runs.
    // The first task is the answer to removeGroup, which calls connect.
    looper.runOneTask() // removeGroup answers; connect follows
    radio.setNextActionFailure(WifiP2pManager.BUSY)
    // The first BUSY posts a retry 500 ms later, so only one connect is recorded so far.
    looper.runOneTask() // connect: BUSY, retried after a delay
    assertEquals(1, radio.connects.size)
    radio.setNextActionFailure(WifiP2pManager.BUSY)
    // Two seconds pass the retry delay. The retry gets BUSY again, and with retry now off the
    // promise rejects.
    looper.idleFor(Duration.ofSeconds(2))

    assertEquals(2, radio.connects.size)
    assertEquals("ERR_CONNECT", outcome.code)
  }

  @Test
  fun groupsAreCreatedRemovedAndDescribed() {
    // With no group, getGroupInfo resolves null instead of rejecting, and removeGroup resolves
    // too.
    assertNull(alice.callAsync("getGroupInfo").value)
    assertEquals("resolved null", alice.callAsync("removeGroup").toString())
    assertEquals("resolved null", alice.callAsync("createGroup").toString())
    val channel = radio.phones.keys.single()
    // createGroup sets no group on the radio, so the info stays null until setGroupInfo.
    assertEquals("resolved null", alice.callAsync("getGroupInfo").toString())

    val client = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:02" }
    val group = WifiP2pGroup().apply {
      networkName = "DIRECT-ab-chime"
      passphrase = "secret12"
      setIsGroupOwner(true)
      owner = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:01" }
      addClient(client)
    }
    radio.setGroupInfo(channel, group)
    // The group is flattened to plain values, with the owner and each client reduced to a device
    // address.
    assertEquals(
      mapOf(
        "networkName" to "DIRECT-ab-chime",
        "passphrase" to "secret12",
        "isGroupOwner" to true,
        "ownerAddress" to "02:00:00:00:00:01",
        "clients" to listOf("02:00:00:00:00:02"),
      ),
      alice.callAsync("getGroupInfo").value,
    )

    // ERROR on the next action makes removeGroup reject with its own code.
    radio.setNextActionFailure(WifiP2pManager.ERROR)
    assertEquals("ERR_REMOVE_GROUP", alice.callAsync("removeGroup").code)
  }

  @Test
  fun broadcastsSetTheDeviceNameAndReportConnectionInfoAndErrors() {
    alice.callAsync("startDiscovery", options("alice", 7001.0))
    // The channel the module opened is the radio's only key.
    val channel = radio.phones.keys.single()
    radio.setConnectionInfo(
      channel,
      WifiP2pInfo().apply {
        groupFormed = true
        isGroupOwner = false
        groupOwnerAddress = InetAddress.getByAddress(byteArrayOf(10, 0, 0, 1))
      },
    )

    val me = WifiP2pDevice().apply { deviceName = "Alice's phone" }
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me))
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
    app.sendBroadcast(
      Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED),
    )
    // The broadcasts are handled on the main looper, so none takes effect before this idle.
    looper.idle()

    assertEquals("Alice's phone", alice.call("getOwnDeviceName"))
    assertEquals(
      listOf(mapOf("groupFormed" to true, "isGroupOwner" to false, "groupOwnerAddress" to "10.0.0.1")),
      alice.events("connectionInfo"),
    )
    // The DISABLED state yields exactly one error event.
    assertEquals(1, alice.events("wifiDirectError").size)
  }
}
