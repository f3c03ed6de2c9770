package app.beacon

import f6.BeaconData

/** Implemented by the library's caller: receives the beacons kept during a ranging window. */
interface BeaconCallback {
	fun onBeaconsUpdated(beacons: List<BeaconData>)
}
