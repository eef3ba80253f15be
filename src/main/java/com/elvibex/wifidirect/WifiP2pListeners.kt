package com.elvibex.wifidirect

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

// Results of the Wi-Fi P2P calls that ChimeWifiDirectModule makes; each settles the promise of the
// JS call that made it, or hands on to the next step.

private const val TAG = "ChimeWifiDirect"

// Delay before a connect that failed with BUSY is tried once more.
private const val BUSY_RETRY_DELAY_MS = 500L

/** Resolves on success; rejects with [code] and the reason on failure. */
internal open class ResultListener(
  private val promise: Promise,
  private val code: String,
  private val call: String,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() {
    promise.resolve(null)
  }

  override fun onFailure(reason: Int) {
    promise.reject(CodedException(code, "$call failed, reason $reason", null))
  }
}

/** Marks discovery running once discoverPeers succeeds. */
internal class DiscoverPeersListener(
  private val module: ChimeWifiDirectModule,
  promise: Promise,
) : ResultListener(promise, "ERR_DISCOVER_PEERS", "discoverPeers") {
  override fun onSuccess() {
    module.running = true
    super.onSuccess()
  }
}

/** Follows removeGroup before a connect. A failure only means there was no group. */
internal class ConnectListener(
  private val module: ChimeWifiDirectModule,
  private val mgr: WifiP2pManager,
  private val ch: WifiP2pManager.Channel,
  private val config: WifiP2pConfig,
  private val promise: Promise,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() = module.doConnect(mgr, ch, config, promise)

  override fun onFailure(reason: Int) = module.doConnect(mgr, ch, config, promise)
}

/** Follows removeGroup before a createGroup. A failure only means there was no group. */
internal class CreateGroupListener(
  private val module: ChimeWifiDirectModule,
  private val mgr: WifiP2pManager,
  private val ch: WifiP2pManager.Channel,
  private val promise: Promise,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() = module.doCreateGroup(mgr, ch, promise)

  override fun onFailure(reason: Int) = module.doCreateGroup(mgr, ch, promise)
}

/** Result of connect: a BUSY radio gets one more try while [retry] is true. */
internal class DoConnectListener(
  private val promise: Promise,
  private val retry: Boolean,
  private val module: ChimeWifiDirectModule,
  private val mgr: WifiP2pManager,
  private val ch: WifiP2pManager.Channel,
  private val config: WifiP2pConfig,
) : ResultListener(promise, "ERR_CONNECT", "connect") {
  override fun onFailure(reason: Int) {
    if (reason == WifiP2pManager.BUSY && retry) {
      module.mainHandler.postDelayed(
        { module.doConnect(mgr, ch, config, promise, retry = false) },
        BUSY_RETRY_DELAY_MS,
      )
    } else {
      super.onFailure(reason)
    }
  }
}

internal class DoCreateGroupListener(promise: Promise) : ResultListener(promise, "ERR_CREATE_GROUP", "createGroup")

internal class RemoveGroupListener(promise: Promise) : ResultListener(promise, "ERR_REMOVE_GROUP", "removeGroup")

/** Resolves null when there is no group. */
internal class GroupInfoListener(
  private val promise: Promise,
) : WifiP2pManager.GroupInfoListener {
  override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
    if (group == null) {
      promise.resolve(null)
      return
    }
    promise.resolve(
      mapOf(
        "networkName" to group.networkName,
        "passphrase" to group.passphrase,
        "isGroupOwner" to group.isGroupOwner,
        "ownerAddress" to group.owner?.deviceAddress,
        "clients" to group.clientList.map { it.deviceAddress },
      ),
    )
  }
}

/** Starts service discovery once the service request is added; TXT records arrive after it. */
internal class ServiceRequestListener(
  private val mgr: WifiP2pManager,
  private val ch: WifiP2pManager.Channel,
) : WifiP2pManager.ActionListener {
  override fun onSuccess() {
    mgr.discoverServices(ch, null)
  }

  override fun onFailure(reason: Int) {
    Log.w(TAG, "addServiceRequest failed, reason $reason")
  }
}
