// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.service: the configuration of the Android
// service that hosts tor, and its notification's values. The notification is the host's UI and
// is not rebuilt here: these classes only carry their values.
package io.ixvilix.kmp.tor.runtime.service

import io.ixvilix.kmp.tor.resource.exec.tor.ResourceLoaderTorExec
import io.ixvilix.kmp.tor.runtime.TorRuntime
import io.ixvilix.kmp.tor.runtime.service.ui.KmpTorServiceUI
import java.io.File
import java.nio.file.Files

abstract class TorServiceConfig private constructor() {
  /** An environment with a work directory of its own. */
  fun newEnvironment(loader: (File) -> ResourceLoaderTorExec): TorRuntime.Environment {
    val workDirectory = Files.createTempDirectory("kmp-tor").toFile()
    return TorRuntime.Environment(workDirectory, loader(File(workDirectory, "resources")))
  }

  class Foreground private constructor(val factory: KmpTorServiceUI.Factory) : TorServiceConfig() {
    companion object {
      fun Builder(factory: KmpTorServiceUI.Factory, block: Foreground.() -> Unit) =
        Foreground(factory).apply(block)
    }
  }
}

abstract class TorServiceUI private constructor() {
  class NotificationInfo(
    val notificationId: Short,
    val channelId: String,
    val channelName: Int,
    val channelDescription: Int,
    val channelShowBadge: Boolean,
    val showStartupTime: Boolean,
  )
}
