// Stand-in for the Expo modules API (expo.modules.kotlin.exception): an error with a code that
// JavaScript sees on the rejected promise.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
