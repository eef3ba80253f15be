// Stand-in for kmp-tor's io.ixvilix.kmp.tor.runtime.core, which no registry serves under this
// name: the callbacks and the control-port events that the runtime takes, with only the members
// that this project calls.
package io.ixvilix.kmp.tor.runtime.core

fun interface OnEvent<in Data> {
  operator fun invoke(data: Data)

  /** Where an observer runs. */
  fun interface Executor {
    fun execute(block: () -> Unit)

    /** On whichever thread raised the event. */
    object Immediate : Executor {
      override fun execute(block: () -> Unit) = block()
    }
  }
}

fun interface OnFailure {
  operator fun invoke(error: Throwable)
}

fun interface OnSuccess<in T> {
  operator fun invoke(value: T)

  companion object {
    fun noOp(): OnSuccess<Any?> = OnSuccess {}
  }
}

/** Control-port events; the runtime subscribes to each one that is required. */
enum class TorEvent { ERR, WARN, NOTICE }
