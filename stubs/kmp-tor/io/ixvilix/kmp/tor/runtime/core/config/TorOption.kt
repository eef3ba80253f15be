// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.core.config: a tor option and the scope that
// configures one, as lines of the torrc that the runtime hands to tor.
package io.ixvilix.kmp.tor.runtime.core.config

abstract class TorOption private constructor(val name: String) {
  object __SocksPort : TorOption("__SocksPort")
}

class ConfigBuilder internal constructor() {
  internal val lines = mutableListOf<String>()

  fun configure(option: TorOption, block: OptionBuilder.() -> Unit) {
    lines += option.name + " " + OptionBuilder().apply(block).value
  }
}

class OptionBuilder internal constructor() {
  internal var value = ""

  /** Tor picks a free port. */
  fun auto() {
    value = "auto"
  }
}
