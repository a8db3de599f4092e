/*
 * Exposes Google Pay's pass-saving API to JavaScript as an Expo module. One coroutine function
 * checks whether passes can be saved, and a promise-based function runs the save flow for a signed
 * JWT. A save is tracked as one PendingSave held in pending: beginSave checks availability, then
 * opens the save UI with a fresh request code. The outcome arrives through OnActivityResult, a
 * handler timeout, a failure listener or OnDestroy, and each path ends in resolve or reject. Those
 * two settle the promise only while that operation is still pending, so each promise is settled at
 * most once.
 */
package tech.jalrimex.myata.wallet

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.pay.Pay
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.coroutines.resume
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class MyataWalletModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Request codes cycle from 46100 through 64999; see the wrap in beginSave.
   */
  private var nextRequestCode = 46100
  /**
   * The one save in progress, or null when idle; the pending check in saveGooglePassesJwtAsync
   * allows only one at a time.
   */
  private var pending: PendingSave? = null

  override fun definition(): ModuleDefinitionData =
    ModuleDefinition {
      Name("MyataWallet")

      AsyncFunction("canAddGooglePassesAsync") Coroutine { ->
        val activity = appContext.reactContext ?: return@Coroutine false
        try {
          // Gives up after 15 seconds if Play services never answers either listener.
          withTimeout(15_000) {
            // Only a status of 0 counts as available; any other status, or a failed task, resolves
            // false instead of throwing.
            suspendCancellableCoroutine<Boolean> { continuation ->
              // 2: save-passes request type
              Pay.getClient(activity)
                .getPayApiAvailabilityStatus(2)
                .addOnSuccessListener { status ->
                  if (continuation.isActive) continuation.resume(status == 0)
                }
                .addOnFailureListener {
                  if (continuation.isActive) continuation.resume(false)
                }
            }
          }
        } catch (timeout: TimeoutCancellationException) {
          // TimeoutCancellationException is itself a CancellationException, so it must be caught
          // first to become an error; the next clause rethrows real cancellation so it still
          // propagates.
          throw IllegalStateException("Не удалось проверить Google Кошелёк. Повторите попытку.")
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
          throw cancellation
        } catch (_: Exception) {
          throw IllegalStateException("Не удалось проверить Google Кошелёк. Повторите попытку.")
        }
      }

      // Rejects a JWT that does not match signedJwtPattern and rejects a second call while a save
      // is open; running on the main queue keeps the pending check in step with the main-looper
      // callbacks.
      AsyncFunction("saveGooglePassesJwtAsync") { jwt: String, promise: Promise ->
        if (!signedJwtPattern.matches(jwt)) {
          promise.reject("ERR_WALLET_JWT", "Некорректные данные Wallet-карты.", null)
          return@AsyncFunction
        }
        if (pending != null) {
          promise.reject("ERR_WALLET_BUSY", "Окно Google Кошелька уже открыто.", null)
          return@AsyncFunction
        }
        beginSave(jwt, promise)
      }.runOnQueue(Queues.MAIN)

      OnActivityResult { _, result ->
        handler.post {
          val operation = pending ?: return@post
          if (result.requestCode != operation.requestCode) return@post
          when (result.resultCode) {
            Activity.RESULT_OK -> resolve(operation, true)
            Activity.RESULT_CANCELED -> resolve(operation, false)
            // Result code 2 gets its own retry message; any other unexpected code gets the generic
            // failure message.
            2 -> reject(
              operation,
              "ERR_WALLET_SAVE",
              "Google Кошелёк не смог добавить карту. Повторите попытку.",
            )
            else -> reject(operation, "ERR_WALLET_SAVE", "Не удалось добавить карту в Google Кошелёк.")
          }
        }
      }

      OnDestroy {
        // Rejects an open save so its JavaScript promise is not left unsettled when the module is
        // destroyed.
        handler.post {
          val operation = pending ?: return@post
          reject(
            operation,
            "ERR_WALLET_INTERRUPTED",
            "Добавление карты прервано. Повторите попытку.",
          )
        }
      }
    }

  /**
   * Registers the operation under a 15 second timeout, then checks availability; only on status 0
   * does it launch the save, extending the timeout to 300 seconds.
   */
  private fun beginSave(jwt: String, promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      promise.reject("ERR_WALLET_ACTIVITY", "Вернитесь в приложение и повторите добавление карты.", null)
      return
    }
    // After 64999 is used the counter reads 65000 and resets here, so the next save gets 46100.
    if (nextRequestCode >= 65000) nextRequestCode = 46100
    val operation = PendingSave(nextRequestCode++, promise)
    pending = operation
    armTimeout(operation, 15_000)
    try {
      val client = Pay.getClient(activity)
      client.getPayApiAvailabilityStatus(2)
        .addOnSuccessListener { status ->
          if (pending !== operation) return@addOnSuccessListener
          if (status != 0) {
            reject(
              operation,
              "ERR_WALLET_UNAVAILABLE",
              "Google Кошелёк недоступен на этом устройстве.",
            )
            return@addOnSuccessListener
          }
          try {
            // Read again because the activity can change while the availability check is running.
            val currentActivity = appContext.currentActivity
            if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
              reject(
                operation,
                "ERR_WALLET_ACTIVITY",
                "Вернитесь в приложение и повторите добавление карты.",
              )
              return@addOnSuccessListener
            }
            armTimeout(operation, 300_000)
            client.savePassesJwt(jwt, currentActivity, operation.requestCode)
          } catch (_: Exception) {
            reject(
              operation,
              "ERR_WALLET_SAVE",
              "Не удалось открыть добавление карты в Google Кошелёк.",
            )
          }
        }
        .addOnFailureListener {
          reject(
            operation,
            "ERR_WALLET_UNAVAILABLE",
            "Google Кошелёк недоступен. Проверьте сервисы Google Play.",
          )
        }
    } catch (_: Exception) {
      reject(
        operation,
        "ERR_WALLET_UNAVAILABLE",
        "Google Кошелёк недоступен. Проверьте сервисы Google Play.",
      )
    }
  }

  private fun armTimeout(operation: PendingSave, delayMs: Long) {
    // Cancels the earlier timer for this operation so only the latest delay can fire.
    operation.timeout?.let { handler.removeCallbacks(it) }
    val timeout = Runnable {
      reject(
        operation,
        "ERR_WALLET_TIMEOUT",
        "Google Кошелёк не ответил. Вернитесь в приложение и повторите.",
      )
    }
    operation.timeout = timeout
    handler.postDelayed(timeout, delayMs)
  }

  private fun resolve(operation: PendingSave, added: Boolean) {
    // The first of result, timeout, failure or destroy clears pending; any later call for the same
    // operation returns here.
    if (pending !== operation) return
    clear(operation)
    operation.promise.resolve(added)
  }

  private fun reject(operation: PendingSave, code: String, message: String) {
    if (pending !== operation) return
    clear(operation)
    operation.promise.reject(code, message, null)
  }

  private fun clear(operation: PendingSave) {
    // Drops the queued timeout and frees the slot so a new save may start.
    operation.timeout?.let { handler.removeCallbacks(it) }
    operation.timeout = null
    pending = null
  }
}
