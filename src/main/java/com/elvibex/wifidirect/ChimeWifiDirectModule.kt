/*
 * Exposes Android Wi-Fi P2P to JavaScript as an Expo module. Discovery publishes a "_chime._tcp"
 * DNS-SD record carrying a name, key and port, asks nearby peers for the same service type, and
 * emits "peerFound" for each TXT record that comes back. ensureManager creates the WifiP2pManager
 * and Channel once, and every function reuses them; the broadcast receiver is registered once and
 * dropped in stopInternal. connect and createGroup first cancel any pending connect and remove the
 * current group. They then pass the promise to listener objects, which settle it or call doConnect
 * or doCreateGroup.
 */
package com.elvibex.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ChimeWifiDirectModule : Module() {
  // Android Wi-Fi P2P state.
  private var manager: WifiP2pManager? = null
  private var channel: WifiP2pManager.Channel? = null
  private var receiver: BroadcastReceiver? = null
  /**
   * While true, startDiscovery resolves at once without advertising again, and
   * refreshServiceDiscovery is allowed to act. stopInternal clears it.
   */
  internal var running = false
  /**
   * Volatile, so getOwnDeviceName sees writes made on other threads. It stays empty until
   * something assigns it.
   */
  @Volatile internal var ownDeviceName: String = ""

  // Handler on the main looper, available to the Wi-Fi P2P listeners.
  internal val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Callers inside a try block reject with ERR_NO_CONTEXT, because asCoded passes a CodedException
   * through unchanged. isAvailable has no try, so there the exception propagates.
   */
  private fun getContext(): Context =
    appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "Missing context", null)

  override fun definition() = ModuleDefinition {
    Name("ChimeWifiDirect")

    Events("peerFound", "connectionInfo", "wifiDirectError")

    Function("isAvailable") {
      val ctx = getContext()
      ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
    }

    AsyncFunction("startDiscovery") { options: Map<String, Any?>, promise: Promise ->
      try {
        if (running) {
          promise.resolve(null)
          return@AsyncFunction
        }
        ensureManager()
        registerReceiver()
        // ensureManager either sets both fields or throws, so these are non-null here.
        val mgr = manager!!
        val ch = channel!!

        // A missing or wrongly typed option falls back to an empty string or port 0. A JS number
        // such as 8080.0 becomes 8080 through toInt.
        val username = options["username"] as? String ?: ""
        val serviceId = options["serviceId"] as? String ?: ""
        val tcpPort = (options["tcpPort"] as? Number)?.toInt() ?: 0

        // 1. Advertise this host as a DNS-SD service carrying name, key and TCP port.
        advertiseService(mgr, ch, username, serviceId, tcpPort)

        // 2. Register a DNS-SD TXT response listener so we receive the records
        //    of any peer that responds to a service request.
        startServiceDiscovery(mgr, ch)

        // 3. Begin peer discovery.
        mgr.discoverPeers(
          ch,
          DiscoverPeersListener(this@ChimeWifiDirectModule, promise),
        )
      } catch (err: Throwable) {
        Log.w("ChimeWifiDirect", "startDiscovery failed", err)
        promise.reject(err.asCoded())
      }
    }

    AsyncFunction("stopDiscovery") { promise: Promise ->
      try {
        stopInternal()
        promise.resolve(null)
      } catch (err: Throwable) {
        promise.reject(err.asCoded())
      }
    }

    // Re-registers the TXT listener and the service request, then restarts peer discovery. It
    // resolves without doing anything when discovery is not running or no manager or channel
    // exists yet.
    AsyncFunction("refreshServiceDiscovery") { promise: Promise ->
      try {
        if (!running) {
          promise.resolve(null)
          return@AsyncFunction
        }
        val mgr = manager
        if (mgr == null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        val ch = channel
        if (ch == null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        startServiceDiscovery(mgr, ch)
        // With a null listener, the outcome of this discoverPeers call is never reported; the
        // promise resolves regardless.
        mgr.discoverPeers(ch, null)
        promise.resolve(null)
      } catch (err: Throwable) {
        Log.w("ChimeWifiDirect", "refreshServiceDiscovery failed", err)
        promise.reject(err.asCoded())
      }
    }

    AsyncFunction("connect") { deviceAddress: String, groupOwnerIntent: Int?, promise: Promise ->
      try {
        ensureManager()
        val mgr = manager!!
        val ch = channel!!
        val config =
          WifiP2pConfig().apply {
            this.deviceAddress = deviceAddress
            if (groupOwnerIntent != null) {
              // Clamped to the platform's allowed range, so 20 becomes GROUP_OWNER_INTENT_MAX and
              // -3 becomes GROUP_OWNER_INTENT_MIN. A null value leaves the config's default in
              // place.
              this.groupOwnerIntent =
                groupOwnerIntent.coerceIn(WifiP2pConfig.GROUP_OWNER_INTENT_MIN, WifiP2pConfig.GROUP_OWNER_INTENT_MAX)
            }
          }
        // Cancel any in-flight connect first, then remove any existing group
        // before the connection attempt.
        try {
          // Errors are swallowed so that the sequence still goes on to removeGroup.
          mgr.cancelConnect(ch, null)
        } catch (_: Throwable) {
          // ignore
        }
        // connect is not called here. ConnectListener gets the module, manager, channel, config
        // and promise, so it can call doConnect once removeGroup reports back.
        mgr.removeGroup(ch, ConnectListener(this@ChimeWifiDirectModule, mgr, ch, config, promise))
      } catch (err: Throwable) {
        Log.w("ChimeWifiDirect", "connect failed", err)
        promise.reject(err.asCoded())
      }
    }

    AsyncFunction("removeGroup") { promise: Promise ->
      try {
        val mgr = manager
        val ch = channel
        // If nothing was ever initialized there is no group to remove, so the call resolves null.
        if (mgr == null || ch == null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        mgr.removeGroup(ch, RemoveGroupListener(promise))
      } catch (err: Throwable) {
        promise.reject(err.asCoded())
      }
    }

    AsyncFunction("createGroup") { promise: Promise ->
      try {
        ensureManager()
        registerReceiver()
        val mgr = manager!!
        val ch = channel!!
        // Cancel any in-flight connect and remove any existing group first.
        try { mgr.cancelConnect(ch, null) } catch (_: Throwable) {}
        // Same sequence as connect: CreateGroupListener receives the module and the promise so
        // that group creation follows the removal.
        mgr.removeGroup(ch, CreateGroupListener(this@ChimeWifiDirectModule, mgr, ch, promise))
      } catch (err: Throwable) {
        Log.w("ChimeWifiDirect", "createGroup failed", err)
        promise.reject(err.asCoded())
      }
    }

    AsyncFunction("getGroupInfo") { promise: Promise ->
      try {
        val mgr = manager
        val ch = channel
        if (mgr == null || ch == null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        // GroupInfoListener settles the promise with whatever requestGroupInfo returns.
        mgr.requestGroupInfo(ch, GroupInfoListener(promise))
      } catch (err: Throwable) {
        promise.reject(err.asCoded())
      }
    }

    Function("isRunning") {
      running
    }

    Function("getOwnDeviceName") {
      ownDeviceName
    }

    OnDestroy {
      try {
        // Runs the same teardown as stopDiscovery. Errors are ignored because the module is being
        // destroyed.
        stopInternal()
      } catch (_: Throwable) {
        // ignore
      }
    }
  }

  // ─── helpers used by listeners ──────────────────────────────────────────

  /** Calls mgr.createGroup(ch); the result settles [promise]. */
  internal fun doCreateGroup(
    mgr: WifiP2pManager,
    ch: WifiP2pManager.Channel,
    promise: Promise,
  ) {
    mgr.createGroup(ch, DoCreateGroupListener(promise))
  }

  /**
   * Calls mgr.connect(ch, config); the result settles [promise].
   * [retry] is handed to the result listener.
   */
  internal fun doConnect(
    mgr: WifiP2pManager,
    ch: WifiP2pManager.Channel,
    config: WifiP2pConfig,
    promise: Promise,
    retry: Boolean = true,
  ) {
    // The listener receives the retry flag together with the module and the original manager,
    // channel and config.
    mgr.connect(ch, config, DoConnectListener(promise, retry, this, mgr, ch, config))
  }

  // ─── private implementation ─────────────────────────────────────────────

  private fun advertiseService(
    mgr: WifiP2pManager,
    ch: WifiP2pManager.Channel,
    username: String,
    serviceId: String,
    tcpPort: Int,
  ) {
    try {
      // Clearing first removes any record from an earlier start, so only the record built below is
      // advertised.
      mgr.clearLocalServices(ch, null)
    } catch (_: Throwable) {
      // ignore
    }
    // The TXT keys name, key and port must match the ones read in textResponseListener. The port
    // travels as a string: 5000 is sent as "5000" and parsed back to 5000.
    val record =
      WifiP2pDnsSdServiceInfo.newInstance(
        "chime",
        "_chime._tcp",
        mapOf(
          "name" to username,
          "key" to serviceId,
          "port" to tcpPort.toString(),
        ),
      )
    // The null listener means a failure to add the service is not reported.
    mgr.addLocalService(ch, record, null)
  }

  private fun startServiceDiscovery(mgr: WifiP2pManager, ch: WifiP2pManager.Channel) {
    // Only TXT records are used; the service response listener does nothing.
    val serviceResponseListener =
      WifiP2pManager.DnsSdServiceResponseListener { _, _, _ ->
        // No-op
      }
    // Fires one peerFound per TXT response, with no de-duplication, so the same device can be
    // reported more than once. Missing keys become "", and a missing or non-numeric port becomes
    // 0.
    val textResponseListener =
      WifiP2pManager.DnsSdTxtRecordListener { _, txtRecord, device ->
        sendEvent(
          "peerFound",
          mapOf(
            "deviceAddress" to device.deviceAddress,
            "deviceName" to device.deviceName,
            "username" to (txtRecord["name"] ?: ""),
            "serviceRecord" to
              mapOf(
                "serviceId" to (txtRecord["key"] ?: ""),
                "tcpPort" to (txtRecord["port"]?.toIntOrNull() ?: 0),
              ),
          ),
        )
      }
    // The listeners are set before the request is added, so responses to that request have a
    // handler.
    mgr.setDnsSdResponseListeners(ch, serviceResponseListener, textResponseListener)
    try {
      // Clearing before adding keeps repeated refresh calls from piling up duplicate requests from
      // this code.
      mgr.clearServiceRequests(ch, null)
    } catch (_: Throwable) {
      // ignore
    }
    mgr.addServiceRequest(
      ch,
      WifiP2pDnsSdServiceRequest.newInstance("_chime._tcp"),
      ServiceRequestListener(mgr, ch),
    )
  }

  /**
   * Idempotent: each field is filled only while it is still null. The channel uses the main
   * looper, so its callbacks run on the main thread.
   */
  private fun ensureManager() {
    if (manager == null) {
      val ctx = getContext()
      val mgr = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        ?: throw CodedException("ERR_UNSUPPORTED", "Wi-Fi Direct not supported on this device", null)
      manager = mgr
    }
    if (channel == null) {
      channel = manager!!.initialize(getContext(), getContext().mainLooper, null)
    }
  }

  private fun registerReceiver() {
    // This early return keeps repeated startDiscovery or createGroup calls from registering a
    // second receiver. It requires ensureManager to have run first, or the !! below throws.
    if (receiver != null) return
    val mgr = manager!!
    val ch = channel!!
    val filter =
      IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
      }
    val rec = WifiP2pReceiver(mgr, ch, this)
    // Registered as not exported, so only broadcasts from the system or this app are delivered to
    // it.
    ContextCompat.registerReceiver(
      getContext(),
      rec,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    receiver = rec
  }

  private fun stopInternal() {
    // running is cleared first, so even if a later step fails the module reports itself as
    // stopped.
    running = false
    receiver?.let {
      // unregisterReceiver throws if the receiver is not registered; that error is swallowed so
      // teardown continues.
      try {
        getContext().unregisterReceiver(it)
      } catch (_: Throwable) {
        // not registered — ignore
      }
    }
    receiver = null
    val mgr = manager
    val ch = channel
    // Each platform call is wrapped on its own so that one failure does not skip the rest. The
    // manager and channel are kept for reuse by later calls.
    if (mgr != null && ch != null) {
      try {
        mgr.stopPeerDiscovery(ch, null)
      } catch (_: Throwable) {
        // ignore
      }
      try {
        mgr.clearLocalServices(ch, null)
      } catch (_: Throwable) {
        // ignore
      }
      try {
        mgr.clearServiceRequests(ch, null)
      } catch (_: Throwable) {
        // ignore
      }
    }
  }

  /**
   * Non-coded errors are wrapped as ERR_WIFI_DIRECT, with the original kept as the cause. A null
   * message gets a fixed fallback text.
   */
  private fun Throwable.asCoded(): CodedException =
    (this as? CodedException)
      ?: CodedException("ERR_WIFI_DIRECT", message ?: "Wi-Fi Direct error", this)
}
