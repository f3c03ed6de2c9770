package app.beacon

import android.bluetooth.le.ScanSettings
import app.reflect.javaObjectType
import f6.BeaconData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example, run with `mvn -B test -Dtest=BeaconExample`: ranges for one window while
 * Robolectric's scanner shadow plays the radio, then parses an Eddystone record.
 */
@RunWith(RobolectricTestRunner::class)
class BeaconExample {
	@Test
	fun run() {
		val done = CountDownLatch(1)
		val manager = BeaconManager(RuntimeEnvironment.getApplication(), object : BeaconCallback {
			override fun onBeaconsUpdated(beacons: List<BeaconData>) {
				println("Ranging window over, ${beacons.size} beacon(s) kept:")
				beacons.forEach { b -> println("  " + b.toLogString()) }
				done.countDown()
			}
		})
		manager.setRanging(true)
		// The radio's part: two iBeacons come in, only the first has the UUID that is kept.
		runningScan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:11:22:33:44:55", IBEACON_BATTERY, -65))
		runningScan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("66:77:88:99:AA:BB", IBEACON_OTHER_UUID, -70))
		done.await(10, TimeUnit.SECONDS)
		println("parseFrame(Eddystone) = " + manager.parseFrame(bytes(EDDYSTONE_UID)))
		println("Int::class.javaObjectType = " + Int::class.javaObjectType)
	}
}
