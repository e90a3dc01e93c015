// Stand-in for Expo's module host. A module's definition records its name, its constants and its
// functions, so that the host's part calls a function by name with a list of arguments, as
// JavaScript would.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val constantsProvider: () -> Map<String, Any?>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) {
  val constants: Map<String, Any?>
    get() = constantsProvider()

  /** Calls the function as JavaScript would; a function that returns nothing answers null. */
  fun call(function: String, args: List<Any?>): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("No function $function in $name")
    return body(args).takeUnless { it == Unit }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private var constantsProvider: () -> Map<String, Any?> = { emptyMap() }
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(body: () -> Map<String, Any?>) {
    constantsProvider = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) = Function(name, body)

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) = Function(name, body)

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> Function(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> Function(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun build() = ModuleDefinitionData(name, constantsProvider, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
