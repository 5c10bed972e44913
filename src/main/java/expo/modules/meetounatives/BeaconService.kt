/*
 * Runs as a foreground service that starts or stops BLE advertising and a repeating BLE scan when
 * it receives command intents. While scanning, it also keeps a cached last location fresh and arms
 * a significant-motion trigger. onCreate acquires a partial wake lock and the system managers.
 * onStartCommand posts the ongoing notification, dispatches on the intent action, and stops the
 * service once neither advertising nor scanning is active. The scanning flag gates a scan loop
 * driven by the main-thread handler, and the app.beacon callbacks receive this service as a
 * constructor argument.
 */
package expo.modules.meetounatives

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import app.beacon.AdvertiseListener
import app.beacon.BeaconScanCallback
import app.beacon.MotionTriggerListener

class BeaconService : Service() {
  /**
   * Background location is only required from Android 10 (Q) on; earlier releases pass with fine
   * location alone.
   */
  private fun hasLocationPermission(): Boolean {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
        return false
    }
    return true
  }

  /**
   * Returns a cached fix without starting a new request, preferring the network provider over GPS;
   * missing permission, no manager or any thrown exception all yield null.
   */
  internal fun fetchLastLocation(): Location? {
    if (!hasLocationPermission()) return null
    val lm = locationManager ?: return null
    return try {
      lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * One scan cycle runs only while scanning is true and scans with no filters for 10 s.
   * pauseScanCycle then waits 5 s and calls back here, so the loop repeats every 15 s until
   * stopBeaconing clears the flag.
   */
  private fun startScan() {
    if (!scanning) return
    scanner = bluetoothAdapter.bluetoothLeScanner
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
      .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
      .setReportDelay(REPORT_DELAY_MILLIS.toLong())
      .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
      .build()
    try {
      // The pause below is posted even when starting throws, so the loop keeps retrying every 15
      // s.
      scanner?.startScan(emptyList(), settings, scanCallback)
    } catch (e: SecurityException) {
      // Missing scan permission; this cycle is skipped.
    }
    // Scan for 10 s, then pause before the next cycle.
    handler.postDelayed({ pauseScanCycle() }, 10_000L)
  }

  /**
   * Exceptions are swallowed so teardown paths can call this whether or not a scan is running or
   * permission is still granted.
   */
  private fun stopScan() {
    try {
      scanCallback?.let { scanner?.stopScan(it) }
    } catch (e: SecurityException) {
    } catch (e: Exception) {
    }
  }

  private fun pauseScanCycle() {
    stopScan()
    // The restart is only queued while scanning, so a stop that lands between cycles ends the
    // loop.
    if (scanning) handler.postDelayed({ startScan() }, 5_000L)
  }

  private var advertiser: BluetoothLeAdvertiser? = null
  private var advertiseCallback: AdvertiseListener? = null
  private var advertising: Boolean = false
  private lateinit var bluetoothAdapter: BluetoothAdapter
  private var scanner: BluetoothLeScanner? = null
  /**
   * Set by START_SCAN and cleared only in stopBeaconing; startScan, pauseScanCycle and the final
   * stopSelf check all read it.
   */
  private var scanning: Boolean = false
  private var scanCallback: BeaconScanCallback? = null

  private var locationManager: LocationManager? = null

  internal var lastLocation: Location? = null

  private var sensorManager: SensorManager? = null
  private var sensor: Sensor? = null
  private var sensorListener: MotionTriggerListener? = null

  /**
   * If the significant-motion sensor is absent, nothing is armed. The listener is created once and
   * reused for later requests and for cancelTriggerSensor in stopBeaconing.
   */
  internal fun requestMotionTrigger() {
    val s = sensor ?: return
    val listener = sensorListener ?: MotionTriggerListener(this).also { sensorListener = it }
    try {
      sensorManager?.requestTriggerSensor(listener, s)
    } catch (e: Exception) {
    }
  }

  /**
   * Does nothing unless scanning, so the motion trigger is only cancelled here when a scan was
   * active. Clearing every handler callback drops any pending startScan or pauseScanCycle.
   */
  private fun stopBeaconing() {
    if (!scanning) return
    scanning = false
    handler.removeCallbacksAndMessages(null)
    stopScan()
    sensorListener?.let { ml ->
      sensor?.let { s ->
        try {
          sensorManager?.cancelTriggerSensor(ml, s)
        } catch (e: Exception) {
        }
      }
    }
    // Resetting locating lets the next requestLocation run even if a getCurrentLocation callback
    // is still outstanding.
    locating = false
  }

  /**
   * Guards against overlapping requests; it is cleared by onLocationReceived, by the pre-R path or
   * when an exception is thrown.
   */
  private var locating: Boolean = false
  private var lastLocateTime: Long = 0L
  internal fun requestLocation() {
    if (locating || !hasLocationPermission()) return
    val now = System.currentTimeMillis()
    // With lastLocateTime at 100_000, a call at 150_000 returns (50_000 < 60_000) and one at
    // 160_000 proceeds.
    if (now - lastLocateTime < 60_000L) return
    val lm = locationManager ?: return
    // GPS is preferred here; with neither provider enabled the request is dropped without updating
    // the throttle time.
    val provider =
      when {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> return
      }
    // Stamped before the request, so a request that throws still counts toward the 60 s throttle.
    lastLocateTime = now
    locating = true
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From Android 11 (R) the request is asynchronous; the result arrives on the main executor
        // and clears locating in onLocationReceived.
        lm.getCurrentLocation(provider, null, mainExecutor) { location ->
          onLocationReceived(location)
        }
      } else {
        // Older releases only read the cached fix, GPS first here unlike fetchLastLocation, and
        // finish synchronously.
        val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
          ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location != null) lastLocation = location
        locating = false
      }
    } catch (e: Exception) {
      locating = false
    }
  }

  private fun onLocationReceived(location: Location?) {
    // A null result keeps the previous lastLocation.
    if (location != null) lastLocation = location
    locating = false
  }

  internal lateinit var dbHelper: BeaconDatabaseHelper
  private val handler = Handler(Looper.getMainLooper())
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onCreate() {
    super.onCreate()
    // The partial wake lock is held from creation until onDestroy, keeping the CPU running with
    // the screen off.
    wakeLock =
      (getSystemService(POWER_SERVICE) as PowerManager)
        .newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "ExpoMeetouNatives::BeaconWakeLock",
        ).also { it.acquire() }
    bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    dbHelper = BeaconDatabaseHelper.getInstance(this)
    locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Scanning and the motion trigger are stopped before the handler is cleared and the wake lock
    // released.
    stopBeaconing()
    if (advertising) {
      advertiseCallback?.let { advertiser?.stopAdvertising(it) }
      advertiseCallback = null
      advertising = false
    }
    handler.removeCallbacksAndMessages(null)
    wakeLock?.release()
    wakeLock = null
    dbHelper.closeDatabase()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists has no effect, so repeating this on every command
      // is harmless.
      val channel =
        NotificationChannel("beacon_service", "Beacon Service", NotificationManager.IMPORTANCE_LOW).apply {
          description = "保持即近收发服务运行"
        }
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(channel)
    }
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent =
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE,
      )
    val notification =
      NotificationCompat
        .Builder(this, "beacon_service")
        .setContentTitle("即近")
        .setContentText("正在运行即近收发服务...")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
        .build()

    // Called on every command before the action is handled, always with id 1, so the same
    // notification is reposted.
    startForeground(1, notification)

    when (intent?.action) {
      "expo.modules.meetounatives.START_ADVERTISE" -> {
        // With Bluetooth off this action does nothing, and the service may stop below if nothing
        // else is running.
        if (bluetoothAdapter.isEnabled) {
          // Any previous advertisement is stopped first, so a repeated start replaces it instead
          // of leaving its callback running.
          advertiseCallback?.let { advertiser?.stopAdvertising(it) }
          advertiseCallback = null

          val leAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
          advertiser = leAdvertiser
          if (leAdvertiser != null) {
            advertiseCallback = AdvertiseListener()
            // Because the advertisement is non-connectable with timeout 0, it runs until
            // STOP_ADVERTISE or onDestroy stops it.
            val advertiseSettings: AdvertiseSettings =
              AdvertiseSettings
                .Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .build()
            // Carries one service UUID formatted on the 16-bit base UUID pattern, plus the device
            // name and TX power.
            val advertiseData: AdvertiseData =
              AdvertiseData
                .Builder()
                .addServiceUuid(ParcelUuid.fromString("%08x-0000-1000-8000-00805f9b34fb".format(6144)))
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build()
            leAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback!!)
            advertising = true
          }
        }
      }

      BeaconActions.STOP_ADVERTISE -> {
        if (advertising) {
          advertiseCallback?.let { advertiser?.stopAdvertising(it) }
          advertiseCallback = null
          advertising = false
        }
      }

      // A repeated START_SCAN returns at once, skipping setup and the stopSelf check.
      BeaconActions.START_SCAN -> {
        if (scanning) {
          return START_STICKY
        }
        scanning = true
        // Location and motion setup only runs with location permission; scanning starts either
        // way.
        if (hasLocationPermission()) {
          lastLocation = fetchLastLocation()
          requestMotionTrigger()
          // A fresh fix is requested only when no cached one exists.
          if (lastLocation == null) {
            requestLocation()
          }
        }
        // A new callback is made on each start; stopScan passes this same instance to stop the
        // scan it started.
        scanCallback = BeaconScanCallback(this)
        startScan()
      }

      BeaconActions.STOP_SCAN -> {
        stopBeaconing()
      }
    }

    // A null intent, as after a sticky restart in a fresh instance, matches no branch and leaves
    // both flags false, so the service stops itself here.
    if (!advertising && !scanning) {
      stopSelf()
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Zero means each scan result is delivered immediately instead of being batched.
     */
    const val REPORT_DELAY_MILLIS: Int = 0
  }
}
