// Stand-in for the Expo modules runtime, which no host runs here: async functions.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData

/** [argTypes] are the types of the JavaScript arguments; the body settles the promise. */
class AsyncFunction(val argTypes: List<Class<*>>, val body: suspend (List<Any?>, Promise) -> Unit) {
  /** Every function already runs on the main looper. */
  fun runOnQueue(@Suppress("UNUSED_PARAMETER") queue: Queues) = this
}

enum class Queues { MAIN }

class AsyncFunctionBuilder(val definition: ModuleDefinitionData, val name: String) {
  fun <R> resolving(argTypes: List<Class<*>>, block: suspend (List<Any?>) -> R) =
    definition.add(name, AsyncFunction(argTypes) { args, promise -> promise.resolve(block(args).takeUnless { it == Unit }) })
}

infix fun <R> AsyncFunctionBuilder.Coroutine(block: suspend () -> R) = resolving(emptyList()) { block() }

inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(noinline block: suspend (P0) -> R) =
  resolving(listOf(P0::class.java)) { block(it[0] as P0) }
