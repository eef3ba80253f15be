/*
 * Starts Tor through the ChimeTor module, then checks its onStatus events, onion publishing and
 * shutdown. Status events come from another thread, so awaitStatus polls until one arrives with
 * the given kind and a text starting with the given prefix. The @After step stops Tor after every
 * test, so each test begins with the daemon stopped.
 */
package com.elvibex.tor

import com.elvibex.host.HostedModule
import com.elvibex.host.hostModules
import io.ixvilix.kmp.tor.runtime.core.key.ED25519_V3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ChimeTorModuleTest {
  private val tor = hostModules(RuntimeEnvironment.getApplication()).getValue("ChimeTor")
  private val seed = ByteArray(32) { it.toByte() }
  private val seedAddress = "aoqqpp7tzyil4hlq3umoos6atft6jvrqtosq2xy53sdgiesvgg4bqead"

  /**
   * Each onStatus event as a pair of kind and text; an event with no body would throw here.
   */
  private fun statuses() = tor.events("onStatus").map { it!!["kind"] as String to it["text"] as String }

  private fun awaitStatus(kind: String, text: String) =
    tor.awaitEvent("onStatus") { it["kind"] == kind && (it["text"] as String).startsWith(text) }

  private fun HostedModule.startTor() {
    assertEquals("resolved null", callAsync("startTor").toString())
    awaitStatus("LOG.INFO", "tor started")
  }

  @After
  fun stopTor() {
    tor.callAsync("stopTor")
  }

  @Test
  fun startTorReportsTheActionAndTorsOwnLogButNoDebugEvents() {
    tor.startTor()

    // The enqueued start action comes first, before any output from Tor itself.
    assertEquals("action" to "Action.StartDaemon enqueued", statuses().first())
    // PROCESS.STDOUT statuses carry Tor's own output lines.
    assertTrue(statuses().any { it.first == "PROCESS.STDOUT" && "Tor" in it.second })
    assertTrue(statuses().none { "DEBUG" in it.first })
    assertEquals(true, tor.call("isRunning"))
  }

  @Test
  fun publishOnionResolvesTheAddressOfTheSeedsKey() {
    tor.startTor()

    val outcome = tor.callAsync("publishOnion", 8080.0, Base64.getEncoder().encodeToString(seed))

    assertEquals("resolved $seedAddress", outcome.toString())
    // Cross-checks the expected address against the key pair the library derives from the same
    // seed.
    assertEquals(seedAddress, ED25519_V3.generateKeyPair(seed, 0).first.address().value)
    assertTrue(statuses().contains("ONION" to seedAddress))
  }

  @Test
  fun stopTorEndsTheDaemonSoPublishingFails() {
    tor.startTor()

    assertEquals("resolved null", tor.callAsync("stopTor").toString())
    awaitStatus("LOG.INFO", "tor stopped")

    assertEquals(false, tor.call("isRunning"))
    // Once stopped, publishing rejects with ERR_ONION instead of hanging.
    assertEquals("ERR_ONION", tor.callAsync("publishOnion", 8080.0, Base64.getEncoder().encodeToString(seed)).code)
  }

  @Test
  fun publishOnionRejectsMalformedBase64() {
    // Malformed Base64 rejects with the same code, and no running daemon is needed for it.
    assertEquals("ERR_ONION", tor.callAsync("publishOnion", 8080.0, "not base64!").code)
  }
}
