// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.core.net: a port and an onion address.
package io.ixvilix.kmp.tor.runtime.core.net

class Port private constructor(val value: Int) {
  companion object {
    val HTTP = Port(80)

    fun get(port: Int) = Port(port)
  }
}

class OnionAddress internal constructor(val value: String)
