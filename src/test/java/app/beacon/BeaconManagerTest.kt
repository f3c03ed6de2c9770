/*
 * Drives BeaconManager under Robolectric. Scan callbacks are taken from the scanner shadow and fed
 * hand-made records. Ranging reports land in a blocking queue that each test polls, and parsed
 * frames are compared as maps or by their string form. Failure handling is checked through a
 * shadow adapter that notes each disable and enable. The main looper is idled first, so queued
 * work and broadcasts have run.
 */
package app.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.os.Looper
import f6.BeaconData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLog
import u3.BeaconFrameType

@RunWith(RobolectricTestRunner::class)
class BeaconManagerTest {
	private val context = RuntimeEnvironment.getApplication()
	/**
	 * A blocking queue, so a test can wait up to a timeout for each window's report, whichever
	 * thread delivers it.
	 */
	private val reported = LinkedBlockingQueue<List<BeaconData>>()
	private val manager = BeaconManager(context, object : BeaconCallback {
		override fun onBeaconsUpdated(beacons: List<BeaconData>) {
			reported.put(beacons)
		}
	})

	@Test
	fun rangingReportsKeptIBeaconsAndEachWindowStopsItsOwnScan() {
		manager.setRanging(true)
		val first = runningScan()
		// Offsets the second window from the first, so the first window ends while the second
		// still runs.
		Thread.sleep(500)
		// A second window overlaps the first; its scan must outlive the first window.
		manager.setRanging(true)
		// The second window's scan is the one registered callback that is not the first window's.
		val scan = shadowOf(adapter().bluetoothLeScanner).scanCallbacks.single { s -> s !== first }
		// Of these four results, only 55 (kept UUID, battery 5a) and the batch result 88 (kept
		// UUID, no battery byte, hence -1) are kept; 66 has another UUID and 77 is Eddystone.
		scan.onScanResult(1, result("00:11:22:33:44:55", IBEACON_BATTERY, -65))
		scan.onScanResult(1, result("00:11:22:33:44:66", IBEACON_OTHER_UUID, -60))
		scan.onScanResult(1, result("00:11:22:33:44:77", EDDYSTONE_UID, -50))
		scan.onBatchScanResults(mutableListOf(result("00:11:22:33:44:88", IBEACON, -80)))

		// This is the first window's report; after it, only the second window's scan may remain
		// registered.
		reported.poll(10, TimeUnit.SECONDS)!!
		assertEquals(setOf(scan), shadowOf(adapter().bluetoothLeScanner).scanCallbacks)
		val beacons = reported.poll(10, TimeUnit.SECONDS)!!
		assertEquals(listOf("00:11:22:33:44:55 0003 0004 -65 90", "00:11:22:33:44:88 0001 0002 -80 -1"),
			beacons.map { b -> "${b.address} ${b.major} ${b.minor} ${b.rssi} ${b.battery}" })
		// The window is over and its scan stopped; the next window leaves the report as it was.
		assertTrue(shadowOf(adapter().bluetoothLeScanner).scanCallbacks.isEmpty())
		// A new window must not alter the list already handed out: it still holds 2 entries, and
		// the new window, fed nothing, reports an empty list.
		manager.setRanging(true)
		assertEquals(2, beacons.size)
		assertEquals(0, reported.poll(10, TimeUnit.SECONDS)!!.size)
	}

	@Test
	fun parsesIBeaconRecords() {
		val plain = manager.parseFrame(bytes(IBEACON))!!
		// The c5 byte, read as signed, gives -59, and the battery key holds "-1" when a 1a record
		// has no battery byte.
		assertEquals(listOf(101, -59, KEPT_UUID, "0001", "0002", "-1"),
			listOf("FrameType", "AdvTxPower", "UUID", "Major", "Minor", "POWER BATTERY").map { k -> plain[k] })
		assertEquals("90", manager.parseFrame(bytes(IBEACON_BATTERY))!!["POWER BATTERY"])
		// Cut before the TX power byte, and a 1b record without its battery byte.
		assertNull(manager.parseFrame(bytes(IBEACON.dropLast(2))))
		assertNull(manager.parseFrame(bytes(IBEACON.replaceFirst("1a", "1b"))))
	}

	@Test
	fun parsesEddystoneAndOtherRecords() {
		assertEquals("""{"FrameType":102,"AdvTxPower":-25,"Namespace":"00112233445566778899","Instance":"a1b2c3d4e5f6"}""",
			manager.parseFrame(bytes(EDDYSTONE_UID)).toString())
		// Telemetry: 3000 mV, 21.5 degrees, 100 frames, 6000 tenths of a second.
		assertEquals("""{"FrameType":104,"Version":0,"Vbatt":3000,"Temp":"21.50","AdvCount":100,"TimeUp":"600"}""",
			manager.parseFrame(bytes("0201060303aafe1116aafe20000bb8158000000064" + "00001770")).toString())
		// Version byte 00 gives plain telemetry, where Temp 1580 is 8.8 fixed point (21 +
		// 128/256). Version 01 instead splits the rest into 12 encrypted bytes, a 2-byte salt and
		// a 2-byte integrity check.
		val encrypted = "00112233445566778899aabb"
		assertEquals("""{"FrameType":104,"Version":1,"EncryptedTLMData":"$encrypted","Salt":"cafe","IntegrityCheck":"beef"}""",
			manager.parseFrame(bytes("0201060303aafe1516aafe2001" + encrypted + "cafebeef")).toString())
		assertEquals("""{"FrameType":100}""", manager.parseFrame(bytes("0201060303aafe1116aafe1000")).toString())
		// A 6-byte record is too short for any frame.
		assertEquals(BeaconFrameType.UNKNOWN, manager.getFrameType(bytes("020106030399")))
	}

	@Test
	@Config(shadows = [RecordingAdapterShadow::class])
	fun scanRegistrationFailurePowerCyclesBluetoothOnce() {
		manager.setRanging(true)
		val scan = runningScan()
		// An internal error is not a registration failure, so nothing is switched.
		scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf<String>(), switches())

		scan.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf("off", "on"), switches())
		assertTrue(adapter().isEnabled)

		// A second registration failure does not cycle again; only a log line records it.
		scan.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf("off", "on"), switches())
		assertTrue(ShadowLog.getLogsForTag("BeaconManager").any { l -> l.msg == "scan failed Cannot power cycle bluetooth again" })
	}

	@Test
	@Config(shadows = [RecordingAdapterShadow::class])
	fun advertisingFailurePowerCyclesOnlyForCode4() {
		startFailed(1)
		assertEquals(listOf<String>(), switches())
		startFailed(4)
		assertEquals(listOf("off", "on"), switches())
	}

	private fun startFailed(errorCode: Int) {
		// The intent is explicit to this app's package. Idling the main looper delivers it before
		// switches are read.
		context.sendBroadcast(Intent("onStartFailed").setPackage(context.packageName).putExtra("errorCode", errorCode))
		shadowOf(Looper.getMainLooper()).idle()
	}

	private fun switches() = Shadow.extract<RecordingAdapterShadow>(adapter()).switches

	/** Robolectric's adapter shadow, also noting each time the adapter is turned off or on. */
	@Implements(BluetoothAdapter::class)
	class RecordingAdapterShadow : ShadowBluetoothAdapter() {
		/**
		 * Kept in call order, so tests can assert the exact off-then-on sequence.
		 */
		val switches = ArrayList<String>()

		@Implementation
		override fun enable(): Boolean {
			switches.add("on")
			// Delegating keeps the shadow's enabled state real, which the isEnabled check relies
			// on.
			return super.enable()
		}

		@Implementation
		override fun disable(): Boolean {
			switches.add("off")
			return super.disable()
		}
	}
}
