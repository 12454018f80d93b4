package gr.dralemex.spike

/**
 * Defaults match those SettingsStore.load uses for absent keys.
 */
data class SpikeSettings(
    val runLabel: String = "run1",
    val tagline: String = "",
    val eventCode: String = "",
    val advInterval: AdvInterval = AdvInterval.SLOW,
    val scanMode: ScanModeSetting = ScanModeSetting.AUTO,
    val rotationMinutes: Int = 15,
    val unfilteredScan: Boolean = false,
)
