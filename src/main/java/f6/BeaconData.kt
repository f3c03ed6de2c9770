package f6

/**
 * One iBeacon seen during ranging: the device address, the fields of its advertisement record and
 * the signal strength of the result.
 */
class BeaconData(val address: String,val uuid: String,val major: String,val minor: String,
	val rssi: Int,val battery: String) {

	fun toLogString(): String {
		return "address=$address uuid=$uuid major=$major minor=$minor rssi=$rssi battery=$battery"
	}
}
