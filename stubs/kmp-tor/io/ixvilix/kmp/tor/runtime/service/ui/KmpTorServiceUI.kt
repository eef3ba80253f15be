// Stand-in for kmp-tor's notification UI (io.ixvilix.kmp.tor.runtime.service.ui): the factory
// only carries the values that the host's notification would show.
package io.ixvilix.kmp.tor.runtime.service.ui

import android.app.PendingIntent
import io.ixvilix.kmp.tor.runtime.service.TorServiceUI

class KmpTorServiceUI private constructor() {
  class Config {
    var iconData: Int = 0
    var enableActionRestart: Boolean = true
    var enableActionStop: Boolean = true
    var colorReady: Int = 0
  }

  class Factory(
    val iconReady: Int,
    val iconNotReady: Int,
    val info: TorServiceUI.NotificationInfo,
    block: Factory.() -> Unit,
  ) {
    val config = Config()
    var contentIntent: PendingIntent? = null

    init {
      block()
    }

    fun defaultConfig(block: Config.() -> Unit) {
      config.block()
    }
  }
}
