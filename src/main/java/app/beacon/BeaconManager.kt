/*
 * Scans for Bluetooth LE advertisements in three-second windows, keeps those that parse as frame
 * type 101 with one fixed UUID, and hands a copy of them to BeaconCallback. setRanging(true)
 * clears beacons, queues a ScanCallback in scans and schedules a timer whose task stops the oldest
 * scan and reports. Each scan result passes through processResult, parseFrame and getFrameType,
 * which read fields at fixed offsets of the record's hex string. Scan failures are rebroadcast
 * inside the package to stateReceiver, which may power-cycle the adapter once per instance.
 */
package app.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import f6.BeaconData
import u3.BeaconFrameType
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

class BeaconManager(val context: Context,val callBack: BeaconCallback) {

	/**
	 * Set through setStopRequested; the next onScanResult of any running scan checks it and resets
	 * it.
	 */
	private var stopRequested=false
	/**
	 * Set by the first powerCycle that reaches an adapter and never cleared, so recovery happens
	 * at most once per instance.
	 */
	private var powerCycled=false
	/**
	 * Looked up on first use; null on devices without Bluetooth, in which case powerCycle returns
	 * false and no scan is started.
	 */
	private val adapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
		val btMgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
		btMgr.adapter
	}
	// Scan results add here on the main thread while the timer's thread copies it for the report.
	val beacons = CopyOnWriteArrayList<BeaconData>()
	// Running scans, oldest first; every window is 3 seconds, so the timer that ends one ends the oldest.
	private val scans = ConcurrentLinkedQueue<ScanCallback>()


	/**
	 * Each pair links an action name to a lambda that returns a message to log, or null when
	 * nothing more needs logging.
	 */
	private val stateReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context,intent: Intent) {
			Log.e("BeaconManager", "Broadcast notification received.")
			val action = intent.action ?: return
			val handler = arrayOf(
				"onScanFailed" to {
					// getIntExtra gives -1 when the extra is absent, which matches no error
					// constant, so the lambda returns null.
					val errCode = intent.getIntExtra("errorCode",-1)
					if (errCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
						Log.e("BeaconManager",
							"Detected a SCAN_FAILED_APPLICATION_REGISTRATION_FAILED.  We need to cycle bluetooth to recover")
						// powerCycle gives false when there is no adapter or a cycle has already
						// happened, and only then is the refusal message returned.
						if (!powerCycle()) {
							"scan failed Cannot power cycle bluetooth again"
						} else {
							null
						}
					} else {
						null
					}
				},
				"onStartFailed" to {
					val errCode = intent.getIntExtra("errorCode",-1)
					if (errCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
						Log.e("BeaconManager",
							"advertising failedExpected failure.  Power cycling.")
						if (!powerCycle()) {
							"advertising failedCannot power cycle bluetooth again"
						} else {
							null
						}
					} else {
						null
					}
				}
			).find { (event,_) -> action.equals(event, true) }
			// find takes the first pair whose name equals the intent's action ignoring case; an
			// action with no pair logs Unknown event.
			if (handler != null) {
				handler.second()?.let { s -> Log.e("BeaconManager", s) }
			} else {
				Log.e("BeaconManager",
					"Unknown event.")
			}
		}
	}

	init {
		// Registered as not exported, so only broadcasts from this app, such as the one
		// onScanFailed sends with setPackage, reach the receiver.
		val filter = IntentFilter("onScanFailed").apply { addAction("onStartFailed") }
		context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
	}

	// Turns the adapter off and on again, once per BeaconManager.
	@Suppress("DEPRECATION")
	private fun powerCycle(): Boolean {
		val bt = adapter ?: return false
		// The flag is set before the adapter calls, so a second failure after a cycle gets false.
		if (powerCycled) return false
		powerCycled = true
		bt.disable()
		bt.enable()
		return true
	}

	/**
	 * Compares hex characters 6 to 11, bytes 3 to 5 of the record, with two fixed patterns.
	 */
	private fun isAppleBeacon(frame: ByteArray?): Boolean {
		return if (frame!=null && frame.size>9) {
			val hex=toHexString(frame)
			if (hex.length >= 12) {
				(hex.substring(6,12) == "1bff4c" || hex.substring(6,12) == "1aff4c")
			} else false
		} else false
	}

	/**
	 * Drops results lacking a record or device, frames parseFrame rejects, every type but 101, and
	 * beacons whose UUID differs from the fixed one ignoring case; survivors are appended to
	 * beacons.
	 */
	private fun processResult(result: ScanResult?) {
		if (result == null || result.scanRecord == null || result.device == null) {
			return
		}
		val rec = parseFrame(result.scanRecord!!.bytes) ?: return
		if (rec.optInt("FrameType") == 101) {
			Log.d("allbeacon",result.device.toString())
			Log.d("allbeacon",result.txPower.toString())
			Log.d("allbeacon",rec.toString())
			// The casts rely on the 101 branch of parseFrame having stored all four values as
			// strings.
			val beacon = BeaconData(result.device.address,rec["UUID"] as String,rec["Major"] as String,
				rec["Minor"] as String,result.rssi,rec["POWER BATTERY"] as String)
			if (beacon.uuid.equals("6e89983068fd4dfb8114afd06d826587", true)) {
				Log.e("BeaconScan",beacon.toLogString())
				beacons.add(beacon)
			}
		}
	}

	// Determines the frame type code of an advertisement record.
	fun getFrameType(frame: ByteArray?): Int {
		// Records of 9 bytes or fewer are UNKNOWN; longer ones are tested in order, so a record
		// matching the Apple pattern is 101 even if its bytes 9 to 11 also match, and one matching
		// nothing is 100.
		if (frame==null || frame.size <= 9) {
			return BeaconFrameType.UNKNOWN
		} else if (isAppleBeacon(frame)) {
			return 101
		} else if (isEddystoneUrl(frame)) {
			return 102
		} else if (isEddystoneUid(frame)) {
			return 104
		} else {
			return 100
		}
	}

	fun isEddystoneUid(frame: ByteArray?): Boolean {
		// Needs at least 12 bytes so hex characters 18 to 23, bytes 9 to 11, exist; isEddystoneUrl
		// differs only in the pattern.
		return if (frame!=null && frame.size>9 && toHexString(frame).length >= 24) {
			toHexString(frame).substring(18,24) == "aafe20"
		} else {
			false
		}
	}

	fun isEddystoneUrl(frame: ByteArray?): Boolean {
		return if (frame!=null && frame.size>9 && toHexString(frame).length >= 24) {
			toHexString(frame).substring(18,24) == "aafe00"
		} else {
			false
		}
	}

	fun isStopRequested(): Boolean {
		return this.stopRequested
	}

	fun setStopRequested(stopRequested: Boolean) {
		this.stopRequested=stopRequested
	}

	// BYTE ARRAY TO HEX STRING
	fun toHexString(bytes: ByteArray): String {
		// Each byte is masked to 0..255 first, so -1 becomes ff rather than a sign-extended value,
		// and one-digit results get a leading zero: 5 becomes 05. The fixed offsets elsewhere rely
		// on exactly two lowercase characters per byte.
		val sbuf = StringBuilder(bytes.size * 2)
		for (b in bytes) {
			var s=Integer.toHexString(0xff and b.toInt())
			if (s.length == 1) s="0$s"
			sbuf.append(s)
		}
		return sbuf.toString()
	}

	/**
	 * Returns an empty object for a null frame, null when the hex is shorter than a branch needs
	 * or JSONObject throws, and otherwise FrameType plus the fields that type reads.
	 */
	fun parseFrame(frame: ByteArray?): JSONObject? {
		var json: JSONObject? = JSONObject()
		try {
			if (frame!=null) {
				val strFrame=toHexString(frame)
				when (getFrameType(frame)) {
					100 -> {
						json!!.put("FrameType",100)
					}
					// Apple beacon
					101 -> {
						Log.d("devuser",strFrame)
						json!!.put("FrameType",101)
						if (strFrame.length < 60) return null
						// TX Power is a negative signed integer (i.e., -60 dbM)
						val advTx=strFrame.substring(58,60)
						// Two's-complement decode of one byte: c4 is 196, its high bit is set,
						// inv() and 0xFF gives 59, plus one is 60, so the power is -60; 3c stays
						// 60.
						var rawSignalStrength=(Integer.parseInt(advTx,16))
						rawSignalStrength=if (rawSignalStrength and 0x80 == 0x80)
							-1*((rawSignalStrength.inv() and 0xFF)+1)
						else rawSignalStrength
						// Hex character 7 is the low digit of byte 3, a for records matching the
						// 1aff4c pattern; then battery stays -1, otherwise byte 30 is read and
						// decoded with the same sign rule.
						val lengthNibble=strFrame[7].toString()
						Log.d("devuser","extra byte : $lengthNibble")
						var battery="-1"
						if (lengthNibble != "a"){
							if (strFrame.length < 62) return null
							val battstr=strFrame.substring(60,62)
							battery=Integer.parseInt(battstr,16).toString()
							battery=if (battery.toInt() and 0x80 == 0x80)
							 (-1*((battery.toInt().inv() and 0xFF)+1)).toString()
							else battery
						}
						// UUID is bytes 9 to 24, Major bytes 25 to 26 and Minor bytes 27 to 28,
						// all kept as hex strings.
						json.put("AdvTxPower",rawSignalStrength)
						json.put("UUID",strFrame.substring(18,50))
						json.put("Major",strFrame.substring(50,54))
						json.put("Minor",strFrame.substring(54,58))
						json.put("POWER BATTERY",battery)
					}
					103 -> {
						json!!.put("FrameType",103)
						val rawSignalStrength=(Integer.parseInt(strFrame.substring(24,26),16))
						json.put("AdvTxPower",if (rawSignalStrength and 0x80 == 0x80)
							-1*((rawSignalStrength.inv() and 0xFF)+1)
						else rawSignalStrength)
						// The length-prefixed payload is read but not stored
						val payloadEnd=(Integer.parseInt(strFrame.substring(14,16),16)-5)*2+26
						// Byte 7 gives a length L and the slice ends at (L-5)*2+26, so L of 0a
						// ends it at 36, five bytes; an end outside 26 to the hex length yields
						// null.
						if (payloadEnd < 26 || payloadEnd > strFrame.length) return null
						strFrame.substring(26,payloadEnd)
					}
					// Namespace / instance frame
					102 -> {
						json!!.put("FrameType",102)
						// Needs 29 bytes: TX power is byte 12, Namespace bytes 13 to 22 and
						// Instance bytes 23 to 28.
						if (strFrame.length < 58) return null
						// TX Power is a negative signed integer (i.e., -60 dbM)
						val txPowerHex=strFrame.substring(24,26)
						val rawSignalStrength=(Integer.parseInt(txPowerHex,16))
						val txPower=if (rawSignalStrength and 0x80 == 0x80)
							-1*((rawSignalStrength.inv() and 0xFF)+1)
						else rawSignalStrength

						json.put("AdvTxPower",txPower)
						json.put("Namespace",strFrame.substring(26,46))
						json.put("Instance",strFrame.substring(46,58))
					}
					// Eddystone Telemetry
					104 -> {
						json!!.put("FrameType",104)
						val version=Integer.parseInt(strFrame.substring(24,26),16)
						json.put("Version",version)
						// Version 0 needs 25 bytes, any other version 29.
						if (strFrame.length < (if (version == 0x00) 50 else 58)) return null
						if (version == 0x00) {
							val temperatureHex=strFrame.substring(30,32)
							// Byte 15 is the whole part and byte 16 over 256 the fraction: 16 and
							// 80 give 22 + 128/256, formatted with two decimals.
							val temperature=temperatureHex.toLong(16).toFloat()+strFrame.substring(32,34).toLong(16).toFloat()/256.0f
							// Bytes 21 to 24 read unsigned and divided by 10 with integer
							// division, so 000003e8 (1000) gives 100; Vbatt is bytes 13 to 14 and
							// AdvCount bytes 17 to 20.
							val timeUp=strFrame.substring(42,50).toLong(16)/10
							json.put("Vbatt",strFrame.substring(26,30).toLong(16))
							json.put("Temp",String.format("%.2f", temperature))
							json.put("AdvCount",strFrame.substring(34,42).toLong(16))
							json.put("TimeUp",timeUp.toString())
						} else {
							// Other versions keep bytes 13 to 24, 25 to 26 and 27 to 28 as raw
							// hex.
							json.put("EncryptedTLMData",strFrame.substring(26,50))
							json.put("Salt",strFrame.substring(50,54))
							json.put("IntegrityCheck",strFrame.substring(54,58))
						}
					}

					105 -> {
						json!!.put("FrameType",105)
						// Needs 21 bytes: TX power is byte 12 and EID bytes 13 to 20.
						if (strFrame.length < 42) return null
						val rawSignalStrength=(Integer.parseInt(strFrame.substring(24,26),16))
						json.put("AdvTxPower",if (rawSignalStrength and 0x80 == 0x80)
							-1*((rawSignalStrength.inv() and 0xFF)+1)
						else rawSignalStrength)
						json.put("EID",strFrame.substring(26,42))
					}
					106 -> {
						json!!.put("FrameType",106)
					}
				}
			}
		}
		catch (ex: JSONException) {
			json=null
		}

		return json

	}

	/**
	 * Each true call opens its own window and queues its own scan, but beacons is shared, so a
	 * second call within three seconds clears what the first window gathered.
	 */
	fun setRanging(enable: Boolean) {
		if (enable) {
			// The timer runs on its own non-daemon thread. After 3 seconds it stops scanning and
			// reports a copy of whatever was collected, so the callback runs on that thread, which
			// then ends.
			val timer = Timer("SettingUp",false)
			timer.schedule(object : TimerTask() {
				override fun run() {
					Log.e("BeaconManager","Timer-END")
					// The scan stops before the report, and toList gives the callback a snapshot
					// that the next window's clear cannot change.
					timer.cancel()
					this@BeaconManager.setRanging(false)
					callBack.onBeaconsUpdated(beacons.toList())
				}
			},3000L)
			Log.e("BeaconManager","Timer-START")
			// Cleared before the scan starts, so no result of the new scan is lost to the clear.
			beacons.clear()
			setScanning(true)
		} else {
			Log.e("STOP RANGING","true")
			setScanning(false)
		}
	}

	private fun setScanning(start: Boolean) {
		// Null when there is no adapter or Bluetooth is off; a start then skips startScan but
		// still queues the callback, so the matching stop polls it and starts and stops stay
		// paired.
		val scanner = adapter?.bluetoothLeScanner
		if (start) {
			val callback = object : ScanCallback() {
				override fun onBatchScanResults(batchResults: MutableList<ScanResult>?) {
					batchResults?.forEach { r -> processResult(r) }
				}

				override fun onScanFailed(errorCode: Int) {
					Log.e("onScanFailed",errorCode.toString())
					context.sendBroadcast(Intent("onScanFailed").setPackage(context.packageName)
						.putExtra("errorCode",errorCode))
				}
				override fun onScanResult(callbackType: Int,result: ScanResult?) {
					// A stop asked for through setStopRequested ends the scan when the next result
					// arrives here, and that result is discarded.
					if (isStopRequested()) {
						setStopRequested(false)
						Log.e("Stop scan","true")
						// The callback stays in scans until the timer's stop polls it.
						scanner?.flushPendingScanResults(this)
						scanner?.stopScan(this)
					} else {
						processResult(result)
					}
				}
			}

			// An empty filter matches every device; results are filtered in processResult.
			val filters = listOf(ScanFilter.Builder().build())
			val settings =  with(ScanSettings.Builder()
			) {
				setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				// A delay of 0 delivers each result through onScanResult as it arrives rather than
				// in batches.
				setReportDelay(0)
				build()
			}
			Log.e("START SCAN","true")
			scans.add(callback)
			scanner?.startScan(filters,settings,callback)
		} else {
			Log.e("STOP SCAN","true")
			// With nothing queued, poll returns null and nothing is stopped.
			scans.poll()?.let { cb -> scanner?.stopScan(cb) }
		}
	}
}
