// Stand-in for the Expo modules runtime, which no host runs here: modules.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.Coroutine

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, AsyncFunction>()
  val activityContracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()
  val activityResultHandlers = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val destroyHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun add(name: String, function: AsyncFunction) = function.also { functions[name] = it }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <R> AsyncFunction(name: String, body: () -> R) = AsyncFunction(name) Coroutine { -> body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) =
    add(name, AsyncFunction(listOf(P0::class.java)) { args, promise -> body(args[0] as P0, promise) })

  fun RegisterActivityContracts(block: AppContextActivityResultCaller.() -> Unit) {
    activityContracts += block
  }

  fun OnActivityResult(handler: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultHandlers += handler
  }

  fun OnDestroy(handler: () -> Unit) {
    destroyHandlers += handler
  }
}
