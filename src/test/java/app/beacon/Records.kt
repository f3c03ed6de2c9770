package app.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Hand-made advertisement records, as hex, for the tests and the example.
const val KEPT_UUID = "6e89983068fd4dfb8114afd06d826587"
// iBeacon with the length byte 1a: major 0001, minor 0002, TX power c5 (-59), no battery byte.
const val IBEACON = "0201061aff4c000215" + KEPT_UUID + "00010002c5"
// iBeacon with the length byte 1b and the battery byte 5a (90).
const val IBEACON_BATTERY = "0201061bff4c000215" + KEPT_UUID + "00030004c55a"
const val IBEACON_OTHER_UUID = "0201061aff4c000215" + "00112233445566778899aabbccddeeff" + "00050006c5"
// Eddystone namespace/instance frame (service data aafe00), TX power e7 (-25).
const val EDDYSTONE_UID = "0201060303aafe1716aafe00e7" + "00112233445566778899" + "a1b2c3d4e5f6"

fun bytes(hex: String): ByteArray = ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }

fun adapter(): BluetoothAdapter =
	RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

/** The running scan's callback, as Robolectric's scanner shadow holds it. */
fun runningScan(): ScanCallback = shadowOf(adapter().bluetoothLeScanner).scanCallbacks.single()

fun result(address: String, hex: String, rssi: Int): ScanResult =
	ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(bytes(hex)), rssi, 0L)
