// Stand-in for Expo's module runtime (expo-modules-core): the definition DSL and the calls it serves.
// JS values arrive as Expo hands them over (numbers as Double, objects as Map, arrays as List) and
// are converted to each declared parameter type; a trailing Promise parameter gets the call's promise.
package expo.modules.kotlin.modules

import android.content.Context
import android.net.Uri
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.net.URI
import java.net.URL
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ArgumentCastException(message: String) : IllegalArgumentException(message)

/** A function, prop or view function: its JS-facing parameter types and its body. */
class FunctionSpec(val name: String, val async: Boolean, val types: List<KType>, val body: (Array<Any?>) -> Any?) {
  private val takesPromise = types.lastOrNull()?.classifier == Promise::class

  /** Calls the body with [args] converted; settles [promise] with its result unless the body takes the promise. */
  fun call(args: List<Any?>, promise: Promise) {
    try {
      val declared = if (takesPromise) types.dropLast(1) else types
      if (args.size > declared.size || args.size < declared.count { !it.isMarkedNullable }) {
        throw ArgumentCastException("$name takes ${declared.size} arguments, got ${args.size}")
      }
      val converted = declared.mapIndexed { i, type -> convert(args.getOrNull(i), type, "argument ${i + 1} of $name") }
      // The body runs at once on the calling thread whether or not the spec is async, whereas Expo
      // runs AsyncFunction bodies on its module queue.
      val result = body((if (takesPromise) converted + promise else converted).toTypedArray())
      if (!takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: ArgumentCastException) {
      promise.reject("ERR_ARGUMENT_CAST", e.message, e)
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
    }
  }

  companion object {
    fun convert(value: Any?, type: KType, what: String): Any? {
      if (value == null) {
        if (type.isMarkedNullable) return null
        throw ArgumentCastException("Cannot pass null as $what: expected ${typeName(type)}")
      }
      val kind = type.classifier as? KClass<*> ?: return value
      return when {
        kind == Int::class && value is Number -> value.toInt()
        kind == Long::class && value is Number -> value.toLong()
        kind == Float::class && value is Number -> value.toFloat()
        kind == Double::class && value is Number -> value.toDouble()
        kind == URL::class && value is String -> URL(value)
        kind == URI::class && value is String -> URI(value)
        kind == Uri::class && value is String -> Uri.parse(value)
        kind == File::class && value is String -> File(value)
        // Any other type must already be an instance of the declared class. Records, enums and
        // typed lists, which Expo builds from JS objects, strings and arrays, are not converted
        // here, and list elements and map values are not checked against type arguments.
        kind.isInstance(value) -> value
        else -> throw ArgumentCastException("Cannot convert '$value' (${value::class.simpleName}) to ${typeName(type)} for $what")
      }
    }

    private fun typeName(type: KType) = (type.classifier as? KClass<*>)?.simpleName ?: type.toString()
  }
}

/** A native view type: how to create it, its props, events and functions. */
class ViewDefinition(val viewClass: KClass<out View>) {
  val props = mutableMapOf<String, FunctionSpec>()
  val functions = mutableMapOf<String, FunctionSpec>()
  val events = mutableListOf<String>()
  var usesCSSProps = false

  fun create(context: Context, appContext: AppContext): View =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val events: List<String>,
  val functions: Map<String, FunctionSpec>,
  val views: List<ViewDefinition>
)

// The overloads with parameters are member extensions: a lambda without parameters then resolves to the
// zero-parameter member first, as `Function("hello") { "hi" }` needs.
open class FunctionsBuilder {
  val functions = mutableMapOf<String, FunctionSpec>()
  val events = mutableListOf<String>()

  fun Events(vararg names: String) {
    events += names
  }

  fun add(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionSpec(name, async, types, body)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> FunctionsBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> FunctionsBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> FunctionsBuilder.Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> FunctionsBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> FunctionsBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> FunctionsBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> FunctionsBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }

  /**
   * There is no five-parameter AsyncFunction, and Function stops at three parameters, so
   * definitions with those counts do not compile against this stub, while Expo's DSL declares
   * overloads for more parameters.
   */
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> FunctionsBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5)
  }
}

class ViewDefinitionBuilder<T : View>(val definition: ViewDefinition) : FunctionsBuilder() {
  inline fun <reified V : T, reified P> Prop(name: String, crossinline body: (V, P) -> Unit) {
    definition.props[name] = FunctionSpec(name, false, listOf(typeOf<V>(), typeOf<P>())) { a -> body(a[0] as V, a[1] as P) }
  }
}

class ModuleDefinitionBuilder : FunctionsBuilder() {
  var name: String? = null
  val constants = mutableMapOf<String, Any?>()
  val views = mutableListOf<ViewDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body()
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants += pairs
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder<T>(ViewDefinition(viewClass)).apply(body)
    builder.definition.functions += builder.functions
    builder.definition.events += builder.events
    views += builder.definition
  }

  fun build() = ModuleDefinitionData(name ?: error("Module has no Name"), constants, events, functions, views)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
