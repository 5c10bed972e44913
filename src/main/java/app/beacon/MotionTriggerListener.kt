package app.beacon

import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener

import expo.modules.meetounatives.BeaconService

/**
 * Significant-motion trigger armed by BeaconService while it scans. The sensor fires once and is
 * then disarmed, so each trigger asks the service for a fresh location fix and arms it again.
 */
class MotionTriggerListener(private val service: BeaconService) : TriggerEventListener() {
    override fun onTrigger(event: TriggerEvent?) {
        service.requestLocation()
        service.requestMotionTrigger()
    }
}
