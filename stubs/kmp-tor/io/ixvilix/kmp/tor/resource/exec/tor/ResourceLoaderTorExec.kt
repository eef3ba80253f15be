// Stand-in for kmp-tor's resource loader, which would install its own tor executable: this one
// hands on to Debian's tor (package tor).
package io.ixvilix.kmp.tor.resource.exec.tor

import java.io.File

object ResourceLoaderTorExec {
  internal val executable: String =
    if (File("/usr/sbin/tor").canExecute()) "/usr/sbin/tor" else "tor"

  /** Nothing is installed into [resourceDir]: the system's tor is used as it is. */
  @Suppress("UNUSED_PARAMETER")
  fun getOrCreate(resourceDir: File): ResourceLoaderTorExec = this
}
