// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.core.ctrl: control-port commands, each with
// the line that it sends and the reading of tor's reply.
package io.ixvilix.kmp.tor.runtime.core.ctrl

import io.ixvilix.kmp.tor.runtime.core.key.ED25519_V3
import io.ixvilix.kmp.tor.runtime.core.net.Port
import java.util.Base64

abstract class TorCmd<Result> internal constructor() {
  internal abstract fun encode(): String

  /** The lines of a 250 reply, without their status codes. */
  internal abstract fun decode(reply: List<String>): Result

  object Onion {
    class Add private constructor(
      private val key: ED25519_V3.PrivateKey,
      private val ports: List<String>,
    ) : TorCmd<HiddenServiceEntry>() {
      override fun encode() =
        "ADD_ONION ED25519-V3:" + Base64.getEncoder().encodeToString(key.expanded) + " " + ports.joinToString(" ")

      override fun decode(reply: List<String>): HiddenServiceEntry {
        val serviceId = reply.firstOrNull { it.startsWith("ServiceID=") }?.substringAfter('=')
          ?: throw IllegalStateException("ADD_ONION reply has no ServiceID")
        return HiddenServiceEntry(ED25519_V3.PublicKey(serviceId))
      }

      class Builder internal constructor() {
        internal val ports = mutableListOf<String>()

        /** Onion port [virtual] forwards to the target on this machine, by default the same port. */
        fun port(virtual: Port, block: PortBuilder.() -> Unit) {
          val target = PortBuilder(virtual).apply(block).target
          ports += "Port=${virtual.value},127.0.0.1:${target.value}"
        }
      }

      class PortBuilder internal constructor(internal var target: Port) {
        fun target(port: Port) {
          target = port
        }
      }

      companion object {
        /** Publishes an onion service under an existing key. */
        fun existing(key: ED25519_V3.PrivateKey, block: Builder.() -> Unit) =
          Add(key, Builder().apply(block).ports)
      }
    }
  }
}

/** An onion service that tor now publishes. */
class HiddenServiceEntry internal constructor(val publicKey: ED25519_V3.PublicKey)
