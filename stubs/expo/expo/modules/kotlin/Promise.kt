// Stand-in for the Expo modules API (expo.modules.kotlin): no runnable build of it is served, so
// this holds only the members that this project's modules call. The host implements Promise.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}

/** What the host hands each module: the Android context, and where the module's events go. */
class AppContext(
  val reactContext: Context?,
  internal val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
