package tech.jalrimex.myata

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The JavaScript side of one call: how its promise was settled. */
class JsPromise : Promise {
  private var result = "pending"

  override fun resolve(value: Any?) = settle("resolved $value")

  override fun reject(code: String, message: String?, cause: Throwable?) = settle("rejected $code: $message")

  private fun settle(result: String) {
    check(this.result == "pending") { "settled twice" }
    this.result = result
  }

  override fun toString() = result
}

fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

/** Calls a function by name as JavaScript does. */
fun AppContext.start(module: String, function: String, vararg args: Any?) =
  JsPromise().also {
    callFunction(module, function, args.toList(), it)
    idle()
  }

/** Also lets the [user] answer and waits up to 5 s, as Health Connect answers on another thread. */
fun AppContext.call(module: String, function: String, vararg args: Any?, user: () -> Unit = {}) =
  start(module, function, *args).also {
    user()
    val end = System.nanoTime() + 5_000_000_000
    while ("$it" == "pending" && System.nanoTime() < end) {
      Thread.sleep(1)
      idle()
    }
  }
