package com.elvibex.host

import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Plays Expo's part for the example and the tests: it creates each module that
// expo-module.config.json lists, hands it an AppContext, runs OnCreate, and calls its functions
// by name with arguments as JavaScript passes them.

/**
 * Each module that expo-module.config.json lists, created as Expo would, by its Name. With a
 * [label], each call, outcome and event is printed under it.
 */
fun hostModules(context: Context, label: String? = null): Map<String, HostedModule> {
  val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
  return (0 until classes.length())
    .map { HostedModule(Class.forName(classes.getString(it)).getDeclaredConstructor().newInstance() as Module, context, label) }
    .associateBy { it.definition.name }
}

class HostedModule(module: Module, context: Context, private val label: String?) {
  val definition: ModuleDefinitionData
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    module.appContext = AppContext(context) { name, body ->
      events += name to body
      if (label != null) println("  [$label] event ${definition.name}.$name $body")
    }
    definition = module.definition()
    definition.onCreate()
  }

  fun call(name: String, vararg args: Any?): Any? {
    val result = definition.functions.getValue(name)(args.toList())
    if (label != null) println("[$label] ${definition.name}.$name(${args.joinToString()}) -> $result")
    return result
  }

  /** Starts an async function; its Outcome settles later. */
  fun start(name: String, vararg args: Any?): Outcome {
    if (label != null) println("[$label] ${definition.name}.$name(${args.joinToString()})")
    return Outcome(label?.let { "[$it] ${definition.name}.$name" }).also { definition.asyncFunctions.getValue(name)(args.toList(), it) }
  }

  fun callAsync(name: String, vararg args: Any?) = start(name, *args).await()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Waits for an event that another thread sends, e.g. one of tor's. */
  fun awaitEvent(name: String, matches: (Map<String, Any?>) -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (events(name).none { it != null && matches(it) }) {
      check(System.nanoTime() < deadline) { "no such $name in ${events(name)}" }
      Thread.sleep(50)
    }
  }
}

class Outcome(private val logAs: String?) : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settle()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.value = message
    settle()
  }

  private fun settle() {
    settled.countDown()
    if (logAs != null) println("  $logAs $this")
  }

  /** Runs the main looper, where the radios answer, until the promise settles. */
  fun await(seconds: Long = 60): Outcome {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      check(System.nanoTime() < deadline) { "promise not settled" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    return this
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}
