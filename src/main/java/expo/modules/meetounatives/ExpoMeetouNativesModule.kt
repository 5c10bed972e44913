/*
 * Connects JavaScript to Android Bluetooth beacon advertising and scanning, and to a local scan
 * database, through an Expo module definition. The start and stop calls check the adapter. They
 * then either call Advertiser or send action intents to BeaconService, and record the outcome in
 * two volatile flags that isAdvertising and isListening read back. A Bluetooth state receiver is
 * registered on the first start and dropped once neither flag is set. When the adapter turns off,
 * it clears both flags and stops BeaconService. Database calls validate their arguments on the
 * calling thread, then run BeaconDatabaseHelper work in IO coroutines that settle the promise.
 */
package expo.modules.meetounatives

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.net.URL
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Holds the two running-mode flags and the Bluetooth state receiver for as long as the module
 * instance lives; every exported function below reads or changes them.
 */
class ExpoMeetouNativesModule : Module() {

  // 服务管理 - 使用单一布尔标志
  @Volatile
  internal var isAdvertisingBeaconActive = false
  /**
   * Volatile because the flags are written by the broadcast receiver and by async functions, which
   * can run on different threads, and each thread must see the latest write.
   */
  @Volatile
  private var isListeningBeaconActive = false

  // 蓝牙状态监听
  private var bluetoothStateReceiver: BroadcastReceiver? = null
  /**
   * Guards against registering the same receiver twice and against unregistering one that was
   * never registered.
   */
  private var isReceiverRegistered = false

  // 注册蓝牙状态监听
  private fun registerBluetoothStateReceiver() {
    // Without a React context there is nothing to register against, so the call does nothing and
    // the flag stays false.
    val context = appContext.reactContext ?: return
    
    // Both start functions call this on every start, so this check keeps a second start from
    // adding another receiver.
    if (isReceiverRegistered) return
    
    bluetoothStateReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
          // A missing extra yields -1, which matches no adapter state, so the intent is ignored.
          val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
          
          // 蓝牙被关闭时，重置服务状态
          if (state == BluetoothAdapter.STATE_OFF) {
            // Clearing both flags here makes later stop calls resolve true without sending
            // intents, and makes the status queries report false.
            isAdvertisingBeaconActive = false
            isListeningBeaconActive = false
            
            // 停止可能还在运行的服务
            val stopIntent = Intent(context, BeaconService::class.java)
            // Unlike the stop functions, which send a mode-specific action, this ends the whole
            // service, because neither mode can keep working with the adapter off.
            context.stopService(stopIntent)
          }
        }
      }
    }
    
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    // If registration throws, isReceiverRegistered stays false, so the next start tries again.
    try {
      context.registerReceiver(bluetoothStateReceiver, filter)
      isReceiverRegistered = true
    } catch (e: Exception) {
      // 注册失败时忽略，保持未注册状态
    }
  }
  
  // 取消注册蓝牙状态监听
  private fun unregisterBluetoothStateReceiver() {
    val context = appContext.reactContext ?: return
    
    // If unregistering throws, both fields keep their values, so a later stop can retry with the
    // same receiver.
    if (isReceiverRegistered && bluetoothStateReceiver != null) {
      try {
        context.unregisterReceiver(bluetoothStateReceiver)
        isReceiverRegistered = false
        bluetoothStateReceiver = null
      } catch (e: Exception) {
        // 取消注册失败时忽略
      }
    }
  }

    // 每个模块必须实现 definition() 方法来定义模块
  // 代码结构（命名、参数、返回类型）控制函数行为，确保友好的 DSL
  override fun definition() = ModuleDefinition {
    // 设置模块的名字，JavaScript 代码将使用这个名字来访问模块
    Name("ExpoMeetouNatives")

    // 定义模块内的常量。这些常量在模块初始化时设置，并且只读
    // 如果要定义可变的值或可以修改的值，请使用属性
    Constants(
      "PI" to Math.PI
    )

    // 定义事件，模块可以向 JavaScript 发送事件
    Events("onChange")

    // 定义一个函数，允许 JavaScript 同步调用
    Function("hello") {
      "Hello world! ï¿½"
    }

    // 使用传递的参数异步定义一个函数。
    // 异步函数在与 JavaScript 线程不同的线程上执行
    AsyncFunction("setValueAsync") { value: String ->
      // 将 "onChange" 事件发送到 JavaScript
      sendEvent("onChange", mapOf(
        "value" to value
      ))
    }

    // 允许模块提供原生视图
    View(ExpoMeetouNativesView::class) {
      // 启用让此视图接收和应用CSS属性
      UseCSSProps()

      // 为视图定义 Prop "url"
      Prop("url") { view: ExpoMeetouNativesView, url: URL ->
        view.webView.loadUrl(url.toString())
      }
      // 定义一个事件，使其可以与 JavaScript 代码一起使用
      Events("onLoad")
    }
    // 启动广播服务
    AsyncFunction("startAdvertisingBeacon") { config: Map<String, Any>, promise: Promise ->
      val context = appContext.reactContext ?: throw Exception("React Context不可用")
      
      // 检查蓝牙状态
      val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
      // A device with no Bluetooth hardware gives a null manager or adapter; both are treated like
      // a disabled adapter.
      val adapter = bluetoothManager?.adapter
      
      if (adapter == null || !adapter.isEnabled) {
        // The call rejects before any receiver is registered or any advertiser call is made, so a
        // failed start leaves no listener behind.
        promise.reject("BLUETOOTH_NOT_ENABLED", "蓝牙未开启，无法启动广播。请先开启蓝牙", null)
        return@AsyncFunction
      }
      
      // 注册蓝牙状态监听
      registerBluetoothStateReceiver()
      
      // 根据广播结果更新广播状态
      val beaconPromise = object : BeaconPromise {
        // The JavaScript promise is settled only through this wrapper, so the flag is updated on
        // the same outcome the caller sees.
        override fun resolve(value: Any?) {
          // Only a Boolean true counts as success; for example, resolve(false) or resolve("ok")
          // both set the flag false and reject with START_ADVERTISE_FAILED.
          if (value == true) {
            isAdvertisingBeaconActive = true
            promise.resolve(value)
          } else {
            isAdvertisingBeaconActive = false
            promise.reject("START_ADVERTISE_FAILED", "未知错误", null)
          }
        }

        override fun reject(code: String, message: String?, ex: Throwable?) {
          isAdvertisingBeaconActive = false
          promise.reject(code, message, ex)
        }
      }
      // This call returns without settling the promise; the result arrives later through
      // beaconPromise.
      Advertiser.startAdvertisingBeacon(context, config, beaconPromise)
    }
    // 停止广播服务
    AsyncFunction("stopAdvertisingBeacon") { config: Map<String, Any>, promise: Promise ->
      try {
        // Stopping when the flag is already false resolves true, so repeated stops, or a stop
        // after Bluetooth was turned off, do not fail.
        if (isAdvertisingBeaconActive) {
          val context = appContext.reactContext
          // With no context the call resolves false and leaves the flag set, so the caller can
          // tell that nothing was stopped.
          if (context != null) {
            // 使用停止action
            val intent = Intent(context, BeaconService::class.java).apply {
              action = BeaconActions.STOP_ADVERTISE
            }
            // startService delivers the STOP_ADVERTISE action to the running service; what it
            // stops is decided inside BeaconService.
            context.startService(intent)
            isAdvertisingBeaconActive = false
            // The state receiver is dropped once neither mode runs; the next start registers it again.
            if (!isListeningBeaconActive) unregisterBluetoothStateReceiver()
            promise.resolve(true)
          } else {
            promise.resolve(false)
          }
        } else {
          promise.resolve(true)
        }
      } catch (e: Exception) {
        // On an exception the flag is still cleared, so the module treats advertising as stopped
        // even when the stop failed.
        isAdvertisingBeaconActive = false
        promise.reject("STOP_ADVERTISE_FAILED", e.message ?: "停止广播失败", e)
      }
    }
    // 启动扫描服务 - 启动前台服务，开始扫描 Beacon
    AsyncFunction("startListeningBeacon") { promise: Promise ->
      try {
        // Any failure in this block, including a missing context, is reported as
        // BEACON_LISTEN_ERROR with the exception message.
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        
        // 检查蓝牙是否开启
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Unlike advertising, a disabled adapter here throws and is rejected through the catch
        // block rather than with a dedicated code.
        if (adapter == null || !adapter.isEnabled) {
          throw Exception("蓝牙未开启，无法启动收听。请先开启蓝牙")
        }
        
        // 注册蓝牙状态监听
        registerBluetoothStateReceiver()
        
        // 检查必要权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val hasScan = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
          val hasConnect = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
          if (!hasScan || !hasConnect) {
            throw Exception("缺少BLUETOOTH_SCAN或BLUETOOTH_CONNECT权限")
          }
        }
        
        val intent = Intent(context, BeaconService::class.java).apply {
          action = BeaconActions.START_SCAN
        }
        
        // From API 26 the foreground variant is used; earlier versions only have startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        
        // The flag records that the start intent was sent, not that the service confirmed
        // scanning.
        isListeningBeaconActive = true
        promise.resolve(true)
      } catch (e: Exception) {
        isListeningBeaconActive = false
        promise.reject("BEACON_LISTEN_ERROR", e.message ?: "启动收听失败", e)
      }
    }

    // 停止扫描服务
    AsyncFunction("stopListeningBeacon") { promise: Promise ->
      try {
        // Mirrors stopAdvertisingBeacon: inactive resolves true, no context resolves false, and
        // any exception clears the flag and rejects.
        if (isListeningBeaconActive) {
          val context = appContext.reactContext
          if (context != null) {
            // 使用停止action
            val intent = Intent(context, BeaconService::class.java).apply {
              action = BeaconActions.STOP_SCAN
            }
            // This sends only STOP_SCAN, not stopService, so the service itself decides what
            // remains running.
            context.startService(intent)
            isListeningBeaconActive = false
            // The receiver is kept while advertising is still active, since its Bluetooth-off
            // reset still matters for that mode.
            if (!isAdvertisingBeaconActive) unregisterBluetoothStateReceiver()
            promise.resolve(true)
          } else {
            promise.resolve(false)
          }
        } else {
          promise.resolve(true)
        }
      } catch (e: Exception) {
        isListeningBeaconActive = false
        promise.reject("STOP_LISTEN_FAILED", e.message ?: "停止收听失败", e)
      }
    }

    // 获取 Beacon 扫描记录
    AsyncFunction("getBeaconScans") { query: Map<String, Any>, promise: Promise ->
      try {
        // getInstance is called once per request, so the helper comes from its own factory and is
        // not stored on this module.
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)
        
        // 解析参数
        val timestamp = (query["timestamp"] as? Number)?.toLong() ?: 0L
        // Missing or non-numeric values fall back: timestamp 0 and limit 10. For example, a limit
        // of 25.0 becomes 25, while the string "25" fails the Number cast and becomes 10.
        val limit = (query["limit"] as? Number)?.toInt() ?: 10
        val status = query["status"] as? String
        
        // 验证 status（如果有）
        if (status != null && status !in listOf("alive", "to_submit", "to_delete") && !status.startsWith("error")) {
          throw Exception("status必须是 'alive', 'to_submit', 'to_delete' 或以 'error' 开头")
        }
        
        // 使用协程处理数据库查询
        CoroutineScope(Dispatchers.IO).launch {
          // Validation runs before launch, so bad input rejects synchronously. From here on,
          // ScanQueryTask is responsible for settling the promise.
          ScanQueryTask(dbHelper, timestamp, limit, status, promise).run()
        }
      } catch (e: Exception) {
        promise.reject("GET_SCANS_ERROR", e.message ?: "获取扫描结果失败", e)
      }
    }

    // 清理旧数据
    AsyncFunction("cleanOldScans") { query: Map<String, Any>, promise: Promise ->
      try {
        // Same shape as getBeaconScans, except timestamp is required here and has no default.
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)
        
        // 解析参数
        val timestamp = (query["timestamp"] as? Number ?: throw Exception("缺少timestamp参数")).toLong()
        val status = query["status"] as? String
        
        // 验证 status（如果有）
        if (status != null && status !in listOf("alive", "to_submit", "to_delete") && !status.startsWith("error")) {
          throw Exception("status必须是 'alive', 'to_submit', 'to_delete' 或以 'error' 开头")
        }
        
        // 使用协程处理数据库查询
        CoroutineScope(Dispatchers.IO).launch {
          // The cleanup task receives the promise and is responsible for settling it from the IO
          // thread.
          OldScansCleanupTask(dbHelper, timestamp, status, promise).run()
        }
      } catch (e: Exception) {
        promise.reject("CLEAN_SCANS_ERROR", e.message ?: "清理旧数据失败", e)
      }
    }

    // 修改 scanData 对应记录的 status
    AsyncFunction("updateBeaconScanStatus") { params: Map<String, Any>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)
        
        // 解析参数
        val scanData = params["scanData"] as? String ?: throw Exception("缺少scanData参数")
        // Status is required here, unlike in the query and cleanup calls, and goes through the
        // same allow-list.
        val status = params["status"] as? String ?: throw Exception("缺少status参数")
        
        // 验证 status
        if (status !in listOf("alive", "to_submit", "to_delete") && !status.startsWith("error")) {
          throw Exception("status必须是 'alive', 'to_submit', 'to_delete' 或以 'error' 开头")
        }
        
        // 使用协程处理数据库查询
        CoroutineScope(Dispatchers.IO).launch {
          updateScanStatusAndResolve(dbHelper, scanData, status, promise)
        }
      } catch (e: Exception) {
        promise.reject("UPDATE_STATUS_ERROR", e.message ?: "更新状态失败", e)
      }
    }

    // 更新指定 beacon 记录的定位信息 (latitude, longitude, updatedAt)
    AsyncFunction("updateBeaconLocation") { params: Map<String, Any?>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)

        val beaconId = params["beaconId"] as? String ?: throw Exception("缺少beaconId参数")
        // Coordinates and updatedAt are nullable; a missing or non-numeric value reaches
        // updateBeaconLocationAndResolve as null.
        val latitude = (params["latitude"] as? Number)?.toDouble()
        val longitude = (params["longitude"] as? Number)?.toDouble()
        val updatedAt = (params["updatedAt"] as? Number)?.toLong()

        CoroutineScope(Dispatchers.IO).launch {
          updateBeaconLocationAndResolve(dbHelper, beaconId, latitude, longitude, updatedAt, promise)
        }
      } catch (e: Exception) {
        promise.reject("UPDATE_LOCATION_ERROR", e.message ?: "更新定位失败", e)
      }
    }

    // 动态更新指定记录的字段
    AsyncFunction("updateBeaconScanFields") { params: Map<String, Any?>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)

        val beaconId = params["beaconId"] as? String ?: throw Exception("缺少beaconId参数")
        // The map keys are converted with toString before the update, so a numeric key 1 becomes
        // the field name "1".
        val fields = params["fields"] as? Map<*, *> ?: throw Exception("缺少fields参数")

        CoroutineScope(Dispatchers.IO).launch {
          updateScanFieldsAndResolve(dbHelper, beaconId, fields.mapKeys { it.key.toString() }, promise)
        }
      } catch (e: Exception) {
        promise.reject("UPDATE_FIELDS_ERROR", e.message ?: "更新字段失败", e)
      }
    }

    // 删除表，recreate 默认为 true
    AsyncFunction("dropBeaconTable") { params: Map<String, Any>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)
        // tableName may be absent and is passed on as null; recreate defaults to true when it is
        // missing or not a Boolean.
        val tableName = params["tableName"] as? String
        val recreate = params["recreate"] as? Boolean ?: true
        CoroutineScope(Dispatchers.IO).launch {
          dropTableAndResolve(dbHelper, tableName, recreate, promise)
        }
      } catch (e: Exception) {
        promise.reject("DROP_TABLE_ERROR", e.message ?: "删除表失败", e)
      }
    }

    // 删除指定名称的表
    AsyncFunction("dropAnyBeaconTable") { params: Map<String, Any>, promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)
        // Unlike dropBeaconTable, this call requires a table name and has no recreate option.
        val tableName = params["tableName"] as? String ?: throw Exception("缺少tableName参数")

        CoroutineScope(Dispatchers.IO).launch {
          dropAnyTableAndResolve(dbHelper, tableName, promise)
        }
      } catch (e: Exception) {
        promise.reject("DROP_ANY_TABLE_ERROR", e.message ?: "删除任意表失败", e)
      }
    }


    // Runs the delete task in an IO coroutine, which settles the promise; only a missing context
    // rejects here, with DELETE_DB_ERROR.
    AsyncFunction("deleteBeaconDatabase") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val dbHelper = BeaconDatabaseHelper.getInstance(context)

        CoroutineScope(Dispatchers.IO).launch {
          DeleteDatabaseTask(dbHelper, promise).run()
        }
      } catch (e: Exception) {
        promise.reject("DELETE_DB_ERROR", e.message ?: "删除数据库失败", e)
      }
    }


    // 检查蓝牙是否开启
    AsyncFunction("isBluetoothEnabled") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Resolves false, not an error, when the device has no Bluetooth adapter.
        promise.resolve(adapter != null && adapter.isEnabled)
      } catch (e: Exception) {
        promise.reject("BLUETOOTH_CHECK_ERROR", e.message ?: "检查蓝牙状态失败", e)
      }
    }

    // 检查广播状态
    AsyncFunction("isAdvertising") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // With the adapter off this reports false regardless of the flag, so a stale true is never
        // shown while Bluetooth is disabled.
        if (adapter == null || !adapter.isEnabled) {
          promise.resolve(false)
          return@AsyncFunction
        }
        // 使用实例变量跟踪广播状态
        promise.resolve(isAdvertisingBeaconActive)
      } catch (e: Exception) {
        promise.reject("ADVERTISING_CHECK_ERROR", e.message ?: "检查广播状态失败", e)
      }
    }

    // 检查收听状态
    AsyncFunction("isListening") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: throw Exception("React Context不可用")
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Same rule as isAdvertising: a disabled adapter reports false before the listening flag
        // is read.
        if (adapter == null || !adapter.isEnabled) {
          promise.resolve(false)
          return@AsyncFunction
        }
        
        // 使用实例变量跟踪收听状态
        promise.resolve(isListeningBeaconActive)
      } catch (e: Exception) {
        promise.reject("LISTENING_CHECK_ERROR", e.message ?: "检查收听状态失败", e)
      }
    }
  }

  private fun uuidToByteArray(uuid: UUID): ByteArray {
    val bb = ByteBuffer.wrap(ByteArray(16))
    bb.putLong(uuid.mostSignificantBits)
    bb.putLong(uuid.leastSignificantBits)
    return bb.array()
  }


  // 将 Promise 包装为 BeaconPromise
  private fun Promise.asBeaconPromise(): BeaconPromise = object : BeaconPromise {
    override fun resolve(value: Any?) {
      this@asBeaconPromise.resolve(value)
    }

    override fun reject(code: String, message: String?, ex: Throwable?) {
      this@asBeaconPromise.reject(code, message, ex)
    }
  }
}
