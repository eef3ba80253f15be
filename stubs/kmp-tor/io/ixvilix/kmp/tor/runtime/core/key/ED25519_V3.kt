// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.core.key: v3 onion service keys.
package io.ixvilix.kmp.tor.runtime.core.key

import io.ixvilix.kmp.tor.runtime.core.net.OnionAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.EdECPublicKey
import java.security.spec.NamedParameterSpec

object ED25519_V3 {
  /** The public half, known by the onion address that it gives. */
  class PublicKey internal constructor(private val onion: String) {
    fun address() = OnionAddress(onion)
  }

  /** The SHA-512-expanded, clamped key: the form that tor's ADD_ONION takes. */
  class PrivateKey internal constructor(internal val expanded: ByteArray)

  /** The key pair of the 32-byte seed that starts at [offset]. */
  fun generateKeyPair(seed: ByteArray, offset: Int): Pair<PublicKey, PrivateKey> {
    val secret = seed.copyOfRange(offset, offset + 32)
    val expanded = MessageDigest.getInstance("SHA-512").digest(secret)
    expanded[0] = (expanded[0].toInt() and 0xf8).toByte()
    expanded[31] = (expanded[31].toInt() and 0x7f or 0x40).toByte()
    // The JDK's Ed25519 (its SunEC provider; Android's providers lack it) derives the public key
    // from a seed that it reads from the random source.
    val generator = KeyPairGenerator.getInstance("Ed25519", "SunEC")
    generator.initialize(
      NamedParameterSpec.ED25519,
      object : SecureRandom() {
        override fun nextBytes(bytes: ByteArray) {
          secret.copyInto(bytes)
        }
      },
    )
    val point = (generator.generateKeyPair().public as EdECPublicKey).point
    // RFC 8032 encoding: y in little-endian order, the sign of x in the top bit.
    val public = ByteArray(32)
    point.y.toByteArray().reversed().take(32).forEachIndexed { i, b -> public[i] = b }
    if (point.isXOdd) public[31] = (public[31].toInt() or 0x80).toByte()
    return Pair(PublicKey(onionAddress(public)), PrivateKey(expanded))
  }

  /** base32(public key | checksum | version), per tor's rend-spec-v3. */
  private fun onionAddress(public: ByteArray): String {
    val version = byteArrayOf(3)
    val checksum = MessageDigest.getInstance("SHA3-256")
      .digest(".onion checksum".toByteArray() + public + version)
    val bytes = public + checksum.copyOf(2) + version
    val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
    val out = StringBuilder()
    var buffer = 0
    var bits = 0
    for (b in bytes) {
      buffer = (buffer shl 8) or (b.toInt() and 0xff)
      bits += 8
      while (bits >= 5) {
        out.append(alphabet[(buffer shr (bits - 5)) and 31])
        bits -= 5
      }
    }
    return out.toString()
  }
}
