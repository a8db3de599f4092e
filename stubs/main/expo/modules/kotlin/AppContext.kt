// Stand-in for the Expo modules runtime, which no host runs here: the host, which registers modules,
// calls their functions on the main looper and forwards activity results to them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.AppContextActivityContract
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(var reactContext: Context?, var currentActivity: Activity?) : AppContextActivityResultCaller {
  var permissions: Permissions? = null
  private val modules = mutableMapOf<String, ModuleDefinitionData>()
  private val launches = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private val scope = CoroutineScope(Dispatchers.Main)
  private var nextRequestCode = 1

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    definition.activityContracts.forEach { it() }
    modules[definition.name] = definition
  }

  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    scope.launch {
      try {
        val function = modules[moduleName]?.functions?.get(functionName) ?: throw IllegalArgumentException("No $moduleName.$functionName")
        function.body(args.zip(function.argTypes, ::convert), promise)
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION_CALL", e.message, e)
      }
    }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    launches.remove(requestCode)?.invoke(resultCode, data)
    val payload = OnActivityResultPayload(requestCode, resultCode)
    modules.values.forEach { definition -> definition.activityResultHandlers.forEach { it(activity, payload) } }
  }

  fun onDestroy() = modules.values.forEach { definition -> definition.destroyHandlers.forEach { it() } }

  override fun <I : Serializable, O> registerForActivityResult(contract: AppContextActivityContract<I, O>) =
    AppContextActivityResultLauncher(contract) { intentFor, onResult ->
      val activity = currentActivity ?: throw IllegalStateException("No current activity")
      launches[nextRequestCode] = onResult
      activity.startActivityForResult(intentFor(activity), nextRequestCode++)
    }

  /** A JavaScript object becomes the wanted [Record], a JavaScript number a wanted Long. */
  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
      type.getDeclaredConstructor().newInstance().also { record ->
        type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }.forEach {
          it.isAccessible = true
          it.set(record, convert(value[it.name], it.type))
        }
      }
    value is Number && type.kotlin.javaObjectType == java.lang.Long::class.java -> value.toLong()
    else -> value?.let { type.kotlin.javaObjectType.cast(it) }
  }
}
