/*
 * Exposes a Tor daemon to JavaScript as an Expo module: startTor and stopTor enqueue daemon
 * actions on one shared, lazily built TorRuntime, and publishOnion adds an onion service whose key
 * is derived from a base64 seed. Status lines, errors and runtime events all reach JS as onStatus
 * events that carry a kind and a text. Runtime observers are registered on the companion runtime,
 * so they find JS through the active field, which holds the most recently created module instance.
 * startTor and stopTor resolve as soon as their action is enqueued, while publishOnion waits for
 * Tor's reply.
 */
package com.elvibex.tor

import android.util.Base64
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.ixvilix.kmp.tor.runtime.Action
import io.ixvilix.kmp.tor.runtime.RuntimeEvent
import io.ixvilix.kmp.tor.runtime.TorRuntime
import io.ixvilix.kmp.tor.runtime.core.OnEvent
import io.ixvilix.kmp.tor.runtime.core.OnFailure
import io.ixvilix.kmp.tor.runtime.core.OnSuccess
import io.ixvilix.kmp.tor.runtime.core.TorEvent
import io.ixvilix.kmp.tor.runtime.core.config.TorOption
import io.ixvilix.kmp.tor.runtime.core.ctrl.TorCmd
import io.ixvilix.kmp.tor.runtime.core.key.ED25519_V3
import io.ixvilix.kmp.tor.runtime.core.net.Port
import io.ixvilix.kmp.tor.runtime.service.TorServiceConfig
import io.ixvilix.kmp.tor.runtime.service.TorServiceUI
import io.ixvilix.kmp.tor.runtime.service.ui.KmpTorServiceUI
import io.ixvilix.kmp.tor.resource.exec.tor.ResourceLoaderTorExec

class ChimeTorModule : Module() {

  /**
   * Reflects the last action enqueued by this instance, not confirmed daemon state; isRunning
   * returns it directly.
   */
  private var running = false

  override fun definition() = ModuleDefinition {
    Name("ChimeTor")

    // Single outbound event channel; runtime events are forwarded here too.
    Events("onStatus")

    // Track the live module instance so runtime events can reach JS.
    OnCreate { active = this@ChimeTorModule }
    // The identity check stops an older instance, destroyed after a newer one was created, from
    // clearing the newer reference.
    OnDestroy { if (active === this@ChimeTorModule) active = null }

    AsyncFunction("startTor") { promise: Promise ->
      try {
        emit("action", "Action.StartDaemon enqueued")
        tor.enqueue(
          Action.StartDaemon,
          OnFailure { err -> emit("error", "StartDaemon failed: ${err.message}") },
          OnSuccess.noOp()
        )
        // Set right after enqueueing, before the daemon has actually started.
        running = true
        promise.resolve(null)
      } catch (t: Throwable) {
        Log.w(TAG, "startTor threw", t)
        emit("error", "startTor threw: ${t.message}")
        promise.reject("ERR_TOR_START", t.message ?: "start failed", t)
      }
    }

    AsyncFunction("stopTor") { promise: Promise ->
      try {
        emit("action", "Action.StopDaemon enqueued")
        tor.enqueue(
          Action.StopDaemon,
          OnFailure { err -> emit("error", "StopDaemon failed: ${err.message}") },
          OnSuccess.noOp()
        )
        running = false
        promise.resolve(null)
      } catch (t: Throwable) {
        Log.w(TAG, "stopTor threw", t)
        promise.reject("ERR_TOR_STOP", t.message ?: "stop failed", t)
      }
    }

    AsyncFunction("publishOnion") { targetPort: Int, secretKeyBase64: String, promise: Promise ->
      try {
        // Malformed base64 throws here and is rejected below as ERR_ONION.
        val raw = Base64.decode(secretKeyBase64, Base64.NO_WRAP)
        // Derive the key pair from the given seed and keep the private half.
        val privateKey = ED25519_V3
          .generateKeyPair(raw, 0)
          .component2()

        emit("action", "ADD_ONION (derived) virtual:80 -> 127.0.0.1:$targetPort")

        tor.enqueue(
          TorCmd.Onion.Add.existing(privateKey) {
            // The onion's virtual port is Port.HTTP, which matches the virtual:80 in the status
            // text, and it forwards to targetPort.
            port(Port.HTTP) {
              target(Port.get(targetPort))
            }
          },
          OnFailure { err ->
            emit("error", "publishOnion failed: ${err.message}")
            // The cause is passed as null, so JS receives only the message.
            promise.reject("ERR_ONION", err.message ?: "publish failed", null)
          },
          OnSuccess { info ->
            val address = info.publicKey.address().value
            emit("ONION", address)
            promise.resolve(address)
          }
        )
      } catch (t: Throwable) {
        Log.w(TAG, "publishOnion threw", t)
        emit("error", "publishOnion threw: ${t.message}")
        promise.reject("ERR_ONION", t.message ?: "publish failed", t)
      }
    }

    Function("isRunning") { running }
  }

  /**
   * Exceptions from sendEvent are swallowed, so a failed emit never interrupts the caller.
   */
  private fun emit(kind: String, text: String) {
    try {
      sendEvent("onStatus", mapOf("kind" to kind, "text" to text))
    } catch (t: Throwable) {
    }
  }

  companion object {
    private const val TAG = "ChimeTor"

    /**
     * Built on first use by any of the three functions, then shared by every module instance for
     * the life of the process.
     */
    val tor: TorRuntime by lazy {
      val ui = KmpTorServiceUI.Factory(
        R.drawable.ic_tor_ready,
        R.drawable.ic_tor_notready,
        TorServiceUI.NotificationInfo(
          1730.toShort(),
          "chime_tor_v1",
          R.string.tor_channel_name,
          R.string.tor_channel_desc,
          false,
          true
        )
      ) {
        defaultConfig {
          iconData = R.drawable.ic_tor_ready
          // Turns off the notification's restart and stop actions.
          enableActionRestart = false
          enableActionStop = false
          colorReady = R.color.tor_purple
        }
        contentIntent = null
      }

      val environment = TorServiceConfig.Foreground.Builder(ui) {
      }.newEnvironment(ResourceLoaderTorExec::getOrCreate)

      // Forward every runtime event to the onStatus event so JS sees the same stream.
      TorRuntime.Builder(environment) {
        val immediate = OnEvent.Executor.Immediate
        // Observe everything except DEBUG.
        for (ev in RuntimeEvent.entries()) {
          // Filtering is a substring match on the entry name, so every entry whose name contains
          // DEBUG is skipped.
          if (!ev.name.contains("DEBUG")) {
            // Immediate runs the callback on the thread that raised the event. The event name
            // becomes the kind and data.toString() becomes the text.
            observerStatic(ev, immediate) { data ->
              dispatch(ev.name, data.toString())
            }
          }
        }

        config { _ ->
          configure(TorOption.__SocksPort) { auto() }
        }

        required(TorEvent.ERR)
        required(TorEvent.WARN)
        required(TorEvent.NOTICE)
      }
    }

    @Volatile private var active: ChimeTorModule? = null

    private fun dispatch(kind: String, text: String) {
      // When no module instance is alive, the event is dropped.
      active?.emit(kind, text)
    }
  }
}
