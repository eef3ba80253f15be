// Stand-in for kmp-tor's runtime (io.ixvilix.kmp.tor.runtime), which no registry serves under
// this name, with only the members that this project calls. It hands the real work to Debian's
// tor: StartDaemon starts tor as a child process with a data directory of its own, loopback-only
// ports and always DisableNetwork 1, so that it never connects outside this machine; commands go
// over tor's control port. tor's log lines and the required control-port events reach the
// observers as runtime events.
package io.ixvilix.kmp.tor.runtime

import io.ixvilix.kmp.tor.resource.exec.tor.ResourceLoaderTorExec
import io.ixvilix.kmp.tor.runtime.core.OnEvent
import io.ixvilix.kmp.tor.runtime.core.OnFailure
import io.ixvilix.kmp.tor.runtime.core.OnSuccess
import io.ixvilix.kmp.tor.runtime.core.TorEvent
import io.ixvilix.kmp.tor.runtime.core.config.ConfigBuilder
import io.ixvilix.kmp.tor.runtime.core.ctrl.TorCmd
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

enum class Action { StartDaemon, StopDaemon }

class RuntimeEvent private constructor(val name: String) {
  companion object {
    /** A job that failed. */
    val ERROR = RuntimeEvent("ERROR")

    /** What the runtime did: the daemon started or stopped. */
    val LOG_INFO = RuntimeEvent("LOG.INFO")

    /** tor's command line and the control-port traffic, keywords and status lines only. */
    val LOG_DEBUG = RuntimeEvent("LOG.DEBUG")

    /** tor's own log lines. */
    val PROCESS_STDOUT = RuntimeEvent("PROCESS.STDOUT")

    /** A control-port event that the runtime requires, e.g. "NOTICE ...". */
    val TOR_EVENT = RuntimeEvent("TOR.EVENT")

    fun entries() = listOf(ERROR, LOG_INFO, LOG_DEBUG, PROCESS_STDOUT, TOR_EVENT)
  }
}

class TorRuntime private constructor(
  private val environment: Environment,
  private val observers: List<Observer>,
  private val torrc: List<String>,
  private val required: Set<TorEvent>,
) {
  class Environment internal constructor(
    internal val workDirectory: File,
    internal val loader: ResourceLoaderTorExec,
  )

  class BuilderScope internal constructor(private val environment: Environment) {
    internal val observers = mutableListOf<Observer>()
    internal val config = ConfigBuilder()
    internal val required = linkedSetOf<TorEvent>()

    fun observerStatic(event: RuntimeEvent, executor: OnEvent.Executor, onEvent: OnEvent<String>) {
      observers += Observer(event, executor, onEvent)
    }

    fun config(block: ConfigBuilder.(Environment) -> Unit) {
      config.block(environment)
    }

    fun required(event: TorEvent) {
      required += event
    }
  }

  internal class Observer(val event: RuntimeEvent, val executor: OnEvent.Executor, val onEvent: OnEvent<String>)

  private class Daemon(val process: Process, val control: ControlConnection)

  // Jobs run one at a time in the order enqueued, so a command waits for an earlier start.
  private val jobs = Executors.newSingleThreadExecutor { Thread(it, "tor-runtime").apply { isDaemon = true } }

  // Read and written on the jobs thread only.
  private var daemon: Daemon? = null

  fun enqueue(action: Action, onFailure: OnFailure, onSuccess: OnSuccess<Unit>) =
    submit(onFailure, onSuccess) {
      when (action) {
        Action.StartDaemon -> start()
        Action.StopDaemon -> stop()
      }
    }

  fun <T> enqueue(cmd: TorCmd<T>, onFailure: OnFailure, onSuccess: OnSuccess<T>) =
    submit(onFailure, onSuccess) {
      val running = daemon ?: throw IllegalStateException("tor is not running")
      cmd.decode(running.control.send(cmd.encode()))
    }

  private fun <T> submit(onFailure: OnFailure, onSuccess: OnSuccess<T>, job: () -> T) {
    jobs.execute {
      runCatching(job).fold(
        { onSuccess(it) },
        {
          notify(RuntimeEvent.ERROR, it.message ?: it.toString())
          onFailure(it)
        },
      )
    }
  }

  private fun notify(event: RuntimeEvent, data: String) {
    for (observer in observers) {
      if (observer.event === event) observer.executor.execute { observer.onEvent(data) }
    }
  }

  private fun start() {
    if (daemon != null) return
    val dataDirectory = File(environment.workDirectory, "data").apply { mkdirs() }
    val portFile = File(environment.workDirectory, "control-port").apply { delete() }
    val torrcFile = File(environment.workDirectory, "torrc").apply { writeText(torrc.joinToString("\n", postfix = "\n")) }
    val command = listOf(
      environment.loader.executable, "-f", torrcFile.path,
      "--DataDirectory", dataDirectory.path,
      "--ControlPort", "127.0.0.1:auto", "--ControlPortWriteToFile", portFile.path,
      "--CookieAuthentication", "1",
      "--Log", "notice stdout",
      "--__OwningControllerProcess", ProcessHandle.current().pid().toString(),
      // Last, so that nothing configured before it turns the network on.
      "--DisableNetwork", "1",
    )
    notify(RuntimeEvent.LOG_DEBUG, command.joinToString(" "))
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    thread(isDaemon = true, name = "tor-stdout") {
      try {
        process.inputStream.bufferedReader().forEachLine { notify(RuntimeEvent.PROCESS_STDOUT, it) }
      } catch (_: IOException) {
        // Closed by stop.
      }
    }
    try {
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
      while (!portFile.exists() || !portFile.readText().endsWith("\n")) {
        check(process.isAlive) { "tor exited with status ${process.exitValue()}" }
        check(System.nanoTime() < deadline) { "tor opened no control port" }
        Thread.sleep(50)
      }
      val (host, port) = portFile.readText().trim().substringAfter("PORT=").split(':')
      val control = ControlConnection(Socket(host, port.toInt()))
      val cookie = File(dataDirectory, "control_auth_cookie").readBytes()
      control.send("AUTHENTICATE " + cookie.joinToString("") { "%02x".format(it) })
      // tor exits when this connection closes.
      control.send("TAKEOWNERSHIP")
      control.send("SETEVENTS " + required.joinToString(" "))
      daemon = Daemon(process, control)
      notify(RuntimeEvent.LOG_INFO, "tor started, pid ${process.pid()}")
    } catch (t: Throwable) {
      process.destroy()
      throw t
    }
  }

  private fun stop() {
    val running = daemon ?: return
    daemon = null
    running.control.close()
    running.process.destroy()
    running.process.waitFor(10, TimeUnit.SECONDS)
    // The work directory is a temporary one; a later start makes it again.
    environment.workDirectory.deleteRecursively()
    notify(RuntimeEvent.LOG_INFO, "tor stopped")
  }

  private inner class ControlConnection(private val socket: Socket) {
    private val writer = socket.getOutputStream().bufferedWriter()
    private val replies = LinkedBlockingQueue<List<String>>()

    init {
      thread(isDaemon = true, name = "tor-control") { read() }
    }

    private fun read() {
      val lines = mutableListOf<String>()
      try {
        socket.getInputStream().bufferedReader().forEachLine { line ->
          if (line.startsWith("650")) {
            notify(RuntimeEvent.TOR_EVENT, line.substring(4))
          } else {
            lines += line
            // "NNN " ends a reply; "NNN-" and "NNN+" lines continue it.
            if (line.length >= 4 && line[3] == ' ') {
              replies.put(lines.toList())
              lines.clear()
            }
          }
        }
      } catch (_: IOException) {
        // Closed by stop.
      }
      replies.put(emptyList())
    }

    /** Sends one command; gives the lines of its 250 reply without their status codes. */
    fun send(line: String): List<String> {
      val keyword = line.substringBefore(' ')
      notify(RuntimeEvent.LOG_DEBUG, "> $keyword")
      writer.write(line + "\r\n")
      writer.flush()
      val reply = replies.poll(30, TimeUnit.SECONDS) ?: throw IllegalStateException("tor did not answer $keyword")
      check(reply.isNotEmpty()) { "tor closed the control connection" }
      notify(RuntimeEvent.LOG_DEBUG, "< ${reply.last()}")
      check(reply.last().startsWith("250")) { "$keyword failed: " + reply.joinToString(" ") { it.drop(4) } }
      return reply.map { it.drop(4) }
    }

    fun close() = socket.close()
  }

  companion object {
    fun Builder(environment: Environment, block: BuilderScope.() -> Unit): TorRuntime {
      val scope = BuilderScope(environment).apply(block)
      return TorRuntime(environment, scope.observers, scope.config.lines, scope.required)
    }
  }
}
