/*
 * Turns the system's Wi-Fi P2P broadcasts into module state and JS events. A state other than
 * enabled sends wifiDirectError. A this-device change stores the device name on the module. A
 * connection change asks the manager for connection info and emits it as connectionInfo. Peer-list
 * changes do nothing here.
 */
package com.elvibex.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager

/** The system's Wi-Fi P2P broadcasts, for the module that registered it. */
internal class WifiP2pReceiver(
  private val mgr: WifiP2pManager,
  private val ch: WifiP2pManager.Channel,
  private val module: ChimeWifiDirectModule,
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
        // A broadcast without the extra defaults to DISABLED, so it is reported as an error too.
        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
        if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
          module.sendEvent("wifiDirectError", mapOf("message" to "Wi-Fi P2P is off"))
        }
      }
      WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
        val device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, WifiP2pDevice::class.java)
        // A null name is stored as an empty string; a missing device leaves the earlier name in
        // place.
        if (device != null) module.ownDeviceName = device.deviceName ?: ""
      }
      WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
        // The event is built from the info the manager hands to this callback, with the owner
        // address as its host string or null.
        mgr.requestConnectionInfo(ch) { info ->
          module.sendEvent(
            "connectionInfo",
            mapOf(
              "groupFormed" to info.groupFormed,
              "isGroupOwner" to info.isGroupOwner,
              "groupOwnerAddress" to info.groupOwnerAddress?.hostAddress,
            ),
          )
        }
      }
      // Peers are reported through their DNS-SD TXT records (peerFound), not the peer list.
      WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {}
    }
  }
}
