package u3

/** Frame type codes that BeaconManager.getFrameType gives besides its numeric ones (100 to 106). */
object BeaconFrameType {
	// A record that is missing or holds 9 bytes or fewer.
	const val UNKNOWN = -1
}
