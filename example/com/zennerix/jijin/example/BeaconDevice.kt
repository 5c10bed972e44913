package com.zennerix.jijin.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SystemSensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The device's part for ExpoMeetouNatives (`@` lines): the Bluetooth adapter, beacons nearby, a location fix,
 * the significant-motion sensor.
 */
fun Host.installBeaconDevice() {
  val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  // The phone has a significant-motion sensor, and a sensor service that can arm it.
  val sensors = DeviceSensorManager(app)
  Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.SENSOR_SERVICE, sensors)
  val motion = SensorBuilder.newBuilder().setType(Sensor.TYPE_SIGNIFICANT_MOTION).setName("Significant motion").build()
  shadowOf(sensors).addSensor(motion)
  Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.LOCATION_SERVICE, DeviceLocationManager(app))

  device["bluetooth"] = { arg -> setBluetooth(adapter, arg.trim() == "on") }
  device["beacon"] = { arg -> beacon(adapter, arg.trim().split(Regex("\\s+"))) }
  device["advertised"] = { _ ->
    val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
    val data = advertiser.lastAdvertisingData
    out(if (advertiser.advertisementRequestCount > 0 && data != null) "  advertising ${adapter.name} ${data.serviceUuids}" else "  not advertising")
  }
  device["location"] = { arg ->
    val words = arg.trim().split(Regex("\\s+"))
    val provider = words[0].takeIf { it.toDoubleOrNull() == null }
    val (lat, lng) = words.drop(if (provider == null) 0 else 1).map { it.toDouble() }
    val fix = Location(provider ?: LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      accuracy = words.getOrNull(if (provider == null) 2 else 3)?.toFloat() ?: 5f
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
  }
  device["motion"] = { _ ->
    // As Android does: each armed listener is disarmed, then told.
    val armed = sensors.armed.toList()
    armed.forEach { listener ->
      sensors.cancelTriggerSensor(listener, motion)
      val event = ReflectionHelpers.callConstructor(TriggerEvent::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 1))
      event.sensor = motion
      event.timestamp = SystemClock.elapsedRealtimeNanos()
      event.values[0] = 1f
      listener.onTrigger(event)
    }
    out("  motion triggered ${armed.size} listener(s)")
  }
}

/** Robolectric's sensor service can't arm a trigger sensor (it has no native event queue): this one keeps the armed listeners. */
private class DeviceSensorManager(context: Context) : SystemSensorManager(context, Looper.getMainLooper()) {
  val armed = mutableSetOf<TriggerEventListener>()

  override fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor) = armed.add(listener)

  override fun cancelTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor?, disable: Boolean) = armed.remove(listener)
}

/** Robolectric's location service hands out cached fixes to anyone: this one refuses, as Android does, without a location permission. */
private class DeviceLocationManager(private val context: Context) :
  LocationManager(context, ReflectionHelpers.getField(context.getSystemService(Context.LOCATION_SERVICE), "mService")) {
  override fun getLastKnownLocation(provider: String): Location? {
    if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      throw SecurityException("uid ${Process.myUid()} does not have ${Manifest.permission.ACCESS_COARSE_LOCATION} or ${Manifest.permission.ACCESS_FINE_LOCATION}.")
    }
    return super.getLastKnownLocation(provider)
  }
}

/** Turns the adapter on or off and sends the state broadcasts Android sends. */
private fun Host.setBluetooth(adapter: BluetoothAdapter, on: Boolean) {
  if (adapter.isEnabled == on) return
  val (turning, done) = if (on) BluetoothAdapter.STATE_TURNING_ON to BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_TURNING_OFF to BluetoothAdapter.STATE_OFF
  var previous = if (on) BluetoothAdapter.STATE_OFF else BluetoothAdapter.STATE_ON
  listOf(turning, done).forEach { state ->
    shadowOf(adapter).setState(state)
    if (state == done) shadowOf(adapter).setEnabled(on)
    app.sendBroadcast(
      Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
        .putExtra(BluetoothAdapter.EXTRA_STATE, state)
    )
    previous = state
    idle()
  }
}

/** `@beacon NAME RSSI [TX_POWER]`: a beacon nearby advertises NAME; each running LE scan gets the result. */
private fun Host.beacon(adapter: BluetoothAdapter, args: List<String>) {
  val name = args[0].toByteArray()
  // An advertisement with flags and the complete local name.
  val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name)
  val address = "%012X".format(args[0].hashCode().toLong() and 0xFFFFFFFFL).chunked(2).joinToString(":")
  val result = ScanResult(
    adapter.getRemoteDevice(address), 0x11, 1, 0, ScanResult.SID_NOT_PRESENT,
    args.getOrNull(2)?.toInt() ?: ScanResult.TX_POWER_NOT_PRESENT, args[1].toInt(), 0, record, SystemClock.elapsedRealtimeNanos()
  )
  val callbacks = adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks }.orEmpty()
  callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
  out("  ${args[0]} seen by ${callbacks.size} scan(s)")
}
