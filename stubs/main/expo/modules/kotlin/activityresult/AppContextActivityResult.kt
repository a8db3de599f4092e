// Stand-in for the Expo modules runtime, which no host runs here: activity results.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface AppContextActivityContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

interface AppContextActivityResultCaller {
  fun <I : Serializable, O> registerForActivityResult(contract: AppContextActivityContract<I, O>): AppContextActivityResultLauncher<I, O>
}

/** [start] opens the intent for a result and calls back with it. */
class AppContextActivityResultLauncher<I : Serializable, O>(
  private val contract: AppContextActivityContract<I, O>,
  private val start: (intentFor: (Context) -> Intent, onResult: (Int, Intent?) -> Unit) -> Unit,
) {
  suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
    start({ contract.createIntent(it, input) }) { resultCode, data ->
      if (continuation.isActive) continuation.resume(contract.parseResult(input, resultCode, data))
    }
  }
}
