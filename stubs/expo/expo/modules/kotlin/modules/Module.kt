// Stand-in for the Expo modules API (expo.modules.kotlin.modules): a module, the
// ModuleDefinition { } builder with the members that this project's modules call, and the
// ModuleDefinitionData that it builds and that the host calls by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  /** Set by the host before it runs OnCreate. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to whatever hosts the module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  /** Synchronous functions: arguments as JavaScript passes them, the result returned. */
  val functions: Map<String, (List<Any?>) -> Any?>,
  /** Asynchronous functions: arguments as JavaScript passes them, the result through the promise. */
  val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  @PublishedApi internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(fromJs(args[0], P0::class) as P0, promise) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      body(fromJs(args[0], P0::class) as P0, fromJs(args[1], P1::class) as P1, promise)
    }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  internal fun build() = ModuleDefinitionData(name, events, functions, asyncFunctions, onCreate, onDestroy)

  /** JavaScript numbers arrive as Double; an Int parameter takes them as Int, as Expo converts. */
  @PublishedApi
  internal fun fromJs(value: Any?, type: KClass<*>): Any? =
    if (value is Number && type == Int::class) value.toInt() else value
}
