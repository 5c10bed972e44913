/*
 * Builds a Robolectric application, a React context and an Expo AppContext bound to a
 * FragmentActivity, then gets each listed module's definition and keys it by the definition's
 * name. run sends `@` words to the device map and hands other text to call, which finds a module
 * or view function, calls it with a HostPromise (on one background thread when the function is
 * async) and steps the main looper until the promise settles. After every line, run drains the
 * looper and creates the activities and services the app started. Views, started activities,
 * running services and closers therefore carry over from line to line of one script, and close
 * stops the async thread and everything the device commands registered.
 */
package com.zennerix.jijin.example

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.aliyunoss.AliyunOssModule
import expo.modules.core.interfaces.Package
import expo.modules.jjdouyin.JjDouyinModule
import expo.modules.jjpag.JjPagModule
import expo.modules.jjnative.JJNativeModule
import expo.modules.jjnative.JJNativePackage
import expo.modules.jjpictureselector.JjPictureSelectorModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.FunctionSpec
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.youmeng.YoumengModule
import expo.modules.meetounatives.ExpoMeetouNativesModule
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The activity the host shows, as React Native's does. */
class HostActivity : FragmentActivity()

/**
 * Creates the app's modules with an AppContext on a real FragmentActivity, as Expo does, and runs
 * script lines against them. Also plays Android's part that Robolectric leaves out (`@` lines).
 */
class Host(val out: (String) -> Unit) : Closeable {
  /**
   * This is the application Robolectric made for the running test, and every device install and
   * the React context use this same instance.
   */
  val app: Application = RuntimeEnvironment.getApplication()
  val reactContext: ReactApplicationContext = HostReactContext(app, out)
  private val packages: List<Package> = listOf(JJNativePackage())
  private val controller: ActivityController<HostActivity> = Robolectric.buildActivity(HostActivity::class.java)
  var activity: Activity? = controller.get()
  val appContext = AppContext(reactContext, { activity }) { source, name, body -> event(source, name, body) }
  val modules: Map<String, Pair<Module, ModuleDefinitionData>> =
    listOf(
      JjDouyinModule(),
      AliyunOssModule(),
      JjPagModule(),
      YoumengModule(),
      JJNativeModule(),
      ExpoMeetouNativesModule(),
      JjPictureSelectorModule(),
    ).associate { module ->
      module.appContext = appContext
      // definition() is called once per module, and its name is what scripts write as the owner;
      // associate keeps the last module if two share a name.
      val definition = module.definition()
      definition.name to (module to definition)
    }
  val views = mutableMapOf<String, Pair<View, expo.modules.kotlin.modules.ViewDefinition>>()
  /** The activities the modules started and the host launched, newest last, until they finish. */
  val started = mutableListOf<ActivityController<out Activity>>()
  val topActivity: Activity? get() = started.lastOrNull()?.get() ?: activity

  /** The device's own commands, by the word after `@`; each gets the rest of the line. */
  val device = mutableMapOf<String, (String) -> Unit>(
    "wait" to { arg -> waitFor((arg.toLongOrNull() ?: 200)) { false } },
    "activity" to { arg -> if (arg == "none") activity = null },
    "permission" to { arg -> shadowOf(app).grantPermissions(*arg.split(' ').toTypedArray()) },
    "view" to ::createView,
    "props" to { arg -> val (id, json) = arg.split(' ', limit = 2); setProps(id, json) },
  )
  /**
   * A single thread runs async functions one after another, so two async calls never overlap.
   */
  private val asyncQueue = Executors.newSingleThreadExecutor()
  /** What the device commands started and [close] ends (servers). */
  val closers = mutableListOf<Closeable>()

  /** As Expo's ReactActivityDelegateWrapper: the packages' listeners, made once for the activity. */
  private val listeners = packages.flatMap { it.createReactActivityLifecycleListeners(controller.get()) }

  init {
    installTicketGuard(out)
    // setup must come before setContent, which sets content on the created activity.
    controller.setup()
    setContent()
    installPagDevice()
    installOssDevice()
    installDouyinDevice()
    installUmeng()
    installJJNativeDevice()
    installBeaconDevice()
    installPickerDevice()
    installMotionPhotoDevice()
  }

  /** The activity sets its content (React's root view), then the listeners hear of it, as Expo's loadApp does. */
  fun setContent() {
    // A new FrameLayout replaces the old content, so views that createView added to the previous
    // one are no longer shown.
    controller.get().setContentView(FrameLayout(controller.get()))
    listeners.forEach { it.onContentChanged(controller.get()) }
  }

  /** Runs one script line: `#` comment, `@device command`, `Module.CONSTANT` or `Module.function(json args)`. */
  fun run(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    out("> $text")
    try {
      if (text.startsWith("@")) {
        // Given "@serve 0 dir", word is "serve" and the command gets "0 dir"; a bare "@motion"
        // gets "" because substringAfter falls back to it.
        val word = text.drop(1).substringBefore(' ')
        (device[word] ?: error("Unknown device command @$word")).invoke(text.drop(1).substringAfter(' ', ""))
      } else {
        call(text)
      }
    } catch (e: Throwable) {
      // Every failure, unknown commands included, is printed, and the script goes on.
      out("  error: ${e.message ?: e}")
    }
    // This step runs after errors too, so work posted by a failed call still happens before the
    // next line.
    idle()
    runStartedComponents()
  }

  /** Calls `Module.name(args)` (or a `viewId.name(args)` view function) and prints how it settles. */
  fun call(text: String): Any? {
    val target = text.substringBefore('(').trim()
    // For `Mod.fn({"a":1})` owner is "Mod" and member "fn"; for `v1.seek(3)` owner is the view id
    // "v1".
    val (owner, member) = target.substringBeforeLast('.') to target.substringAfterLast('.')
    // Text without parentheses is a constant read, so nothing is called.
    if (!text.contains('(')) {
      val value = module(owner).second.constants[member]
      out("  = ${json(value)}")
      return value
    }
    // The text between the first '(' and the last ')' is parsed as a JSON array, so `f(1, "a")`
    // gives [1.0, "a"].
    val args = parseArgs(text.substringAfter('(').substringBeforeLast(')'))
    if (owner == "ChatSdk") return callChatSdk(member, args, out)
    val view = views[owner]
    // View ids are looked up before module names, and a view function receives the view as its
    // first argument.
    val (spec, callArgs) = if (view != null) {
      (view.second.functions[member] ?: error("No view function $member")) to listOf(view.first) + args
    } else {
      (module(owner).second.functions[member] ?: error("No function $owner.$member")) to args
    }
    val promise = HostPromise()
    // Sync functions run right here; async ones run on asyncQueue while waitFor steps the main
    // looper, so work they post to the main thread can run.
    if (spec.async) asyncQueue.execute { spec.call(callArgs, promise) } else spec.call(callArgs, promise)
    // Waits up to 30 seconds; a promise still open after that prints as pending.
    waitFor(30_000) { promise.settled }
    out(
      when {
        !promise.settled -> "  (still pending)"
        promise.code != null -> "  rejected ${promise.code}: ${promise.message}"
        else -> "  -> ${json(promise.value)}"
      }
    )
    // The result is null on rejection as well as when the call never settles.
    return promise.value
  }

  fun module(name: String) = modules[name] ?: error("No module $name")

  /** `@view ID Module.ViewClass {props}`: creates the view, shows it in the activity and sets its props. */
  private fun createView(arg: String) {
    // For `@view v1 Mod.PlayerView {"src":"a"}` the parts are the id, Mod.PlayerView and the props
    // JSON, which may be left out.
    val parts = arg.split(' ', limit = 3)
    val (moduleName, viewName) = parts[1].substringBefore('.') to parts[1].substringAfter('.')
    val definition = module(moduleName).second.views.firstOrNull { it.viewClass.simpleName == viewName } ?: error("No view $viewName")
    // With no activity the view is made on the application and only recorded, not shown.
    val view = definition.create(activity ?: app, appContext)
    (activity?.findViewById<FrameLayout>(android.R.id.content)?.getChildAt(0) as? FrameLayout)?.addView(view)
    views[parts[0]] = view to definition
    out("  created ${view.javaClass.simpleName} ${parts[0]}")
    if (parts.size > 2) setProps(parts[0], parts[2])
  }

  private fun setProps(id: String, json: String) {
    // Props are applied in the object's key order, and an unknown prop throws after the earlier
    // ones are already set.
    val (view, definition) = views[id] ?: error("No view $id")
    val props = fromJson(JSONTokener(json).nextValue()) as Map<*, *>
    props.forEach { (name, value) ->
      val spec: FunctionSpec = definition.props[name] ?: error("No prop $name")
      val promise = HostPromise()
      // The call is synchronous, and a prop that never settles prints nothing.
      spec.call(listOf(view, value), promise)
      if (promise.code != null) out("  prop $name rejected ${promise.code}: ${promise.message}")
    }
  }

  private fun event(source: Any, name: String, body: Map<String, Any?>?) {
    // The sender is named by module name (matched by identity), then by view id, then by class
    // name.
    val from = (source as? Module)?.let { m -> modules.entries.first { it.value.first === m }.key }
      ?: views.entries.firstOrNull { it.value.first === source }?.key ?: source.javaClass.simpleName
    out("  event $from.$name ${json(body)}")
  }

  /** Services the modules start are run; activities they start are printed, and the app's own are launched. */
  private fun runStartedComponents() {
    val shadow = shadowOf(app)
    // Finishing activities are paused, stopped and destroyed, then dropped, before new starts are
    // read.
    started.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
    // Each queued intent is printed; one with a component is also set up here and becomes
    // topActivity.
    generateSequence { shadow.nextStartedActivity }.forEach { intent ->
      out("  started activity ${describe(intent)}")
      val activityClass = intent.component?.let { Class.forName(it.className).asSubclass(Activity::class.java) }
      if (activityClass != null) started += Robolectric.buildActivity(activityClass, intent).setup()
    }
    runServices()
    idle()
  }

  /** The running services by class name; each start command is delivered, and stopService/stopSelf destroy them. */
  private val services = mutableMapOf<String, ServiceController<out Service>>()
  /**
   * The id is shared by all services and never reset, so each start delivered during the host's
   * life gets a larger id.
   */
  private var startId = 0

  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      // Stops are handled before starts, so a service that is stopped and then started again is
      // destroyed and then created anew.
      shadow.nextStoppedService?.let { intent -> stopService(intent.component?.className); continue }
      val intent = shadow.nextStartedService ?: break
      val name = intent.component?.className ?: continue
      @Suppress("UNCHECKED_CAST")
      val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
      out("  service ${describe(intent)}")
      controller.get().onStartCommand(intent, 0, ++startId)
      idle()
      // A stopSelf during the start or its posted work ends the service at once.
      if (shadowOf(controller.get()).isStoppedBySelf) stopService(name)
    }
    idle()
  }

  private fun stopService(name: String?) = services.remove(name)?.let { it.destroy(); out("  service $name stopped") }

  fun describe(intent: Intent): String {
    // Extras print sorted by key, as in " {a=1, b=x}"; null intent parts are left out.
    val extras = intent.extras?.let { b -> b.keySet().sorted().joinToString(", ", " {", "}") { "$it=${b.get(it)}" } } ?: ""
    return listOfNotNull(intent.action, intent.component?.className, intent.`package`, intent.dataString, intent.type)
      .joinToString(" ") + extras
  }

  /** Lets main-looper and background work run until [done] or [timeoutMs]; the device's clock keeps pace. */
  fun waitFor(timeoutMs: Long, done: () -> Boolean) {
    // Each pass moves the looper clock by 10 ms and sleeps 10 ms, so `@wait 200` makes about
    // twenty passes, checking done before each one.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
  }

  /**
   * This runs only what is due now, without moving the looper clock forward.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  override fun close() {
    asyncQueue.shutdownNow()
    closers.forEach { it.close() }
  }

  class HostPromise : Promise {
    /**
     * It is volatile because the async thread sets it while waitFor polls it; value, code and
     * message are written before it.
     */
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      settled = true
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      this.code = code
      this.message = message
      settled = true
    }
  }

  companion object {
    /**
     * An empty argument text gives an empty list.
     */
    fun parseArgs(text: String): List<Any?> = fromJson(JSONArray("[$text]")) as List<Any?>

    /** JSON as JS hands it to Expo: objects as maps, arrays as lists, every number a Double. */
    fun fromJson(value: Any?): Any? = when (value) {
      // Nested values are converted recursively, so {"n":[1]} becomes a map of "n" to [1.0].
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      is Number -> value.toDouble()
      else -> value
    }

    /**
     * A whole Double below 1e15 prints without ".0", so 3.0 prints as 3 and 2.5 as 2.5; unknown
     * objects print as quoted strings.
     */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is Array<*> -> json(value.toList())
      is String -> JSONObject.quote(value)
      is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
      is Number, is Boolean -> value.toString()
      else -> JSONObject.quote(value.toString())
    }
  }
}
