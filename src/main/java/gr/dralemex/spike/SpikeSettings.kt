/*
 * Holds the user-editable run configuration as an immutable value, saved and restored by
 * SettingsStore, plus the fixed service UUID.
 */
package gr.dralemex.spike

import android.os.ParcelUuid

data class SpikeSettings(
    val runLabel: String = "run1",
    val tagline: String = "",
    val eventCode: String = "",
    val advInterval: AdvInterval = AdvInterval.SLOW,
    val scanMode: ScanModeSetting = ScanModeSetting.AUTO,
    val rotationMinutes: Int = 15,
    val unfilteredScan: Boolean = false,
)

/** Fixed service UUID. */
val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("7b1c5e2a-93d4-4f6a-b8e1-2c0d9a4f5e71")
