/*
 * Persists SpikeSettings in the private "spike" SharedPreferences and keeps a per-install device
 * id there. load fills any missing key with the same defaults SpikeSettings declares, and save
 * writes every field under the matching keys through apply.
 */
package gr.dralemex.spike

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("spike", Context.MODE_PRIVATE)

    /** Random device id for this install, generated once and then kept in the preferences. */
    val deviceId: String
        get() {
            var id = prefs.getString("device_id", null)
            if (id == null) {
                val bytes = ByteArray(3)
                SecureRandom().nextBytes(bytes)
                // Three random bytes become a six-character lowercase hex id, e.g. bytes 0x0a,
                // 0xff, 0x01 give "0aff01".
                id = bytes.joinToString("") { "%02x".format(it) }
                prefs.edit().putString("device_id", id).apply()
            }
            return id
        }

    fun load(): SpikeSettings = SpikeSettings(
        runLabel = prefs.getString("run", "run1")!!,
        tagline = prefs.getString("tagline", "")!!,
        eventCode = prefs.getString("event", "")!!,
        advInterval = enumOr("adv", AdvInterval.SLOW),
        scanMode = enumOr("scan", ScanModeSetting.AUTO),
        rotationMinutes = prefs.getInt("rotation", 15),
        unfilteredScan = prefs.getBoolean("unfiltered", false),
    )

    /**
     * Keys and enum names written here must match those read in load, or the value silently falls
     * back to its default.
     */
    fun save(s: SpikeSettings) {
        prefs.edit()
            .putString("run", s.runLabel)
            .putString("tagline", s.tagline)
            .putString("event", s.eventCode)
            .putString("adv", s.advInterval.name)
            .putString("scan", s.scanMode.name)
            .putInt("rotation", s.rotationMinutes)
            .putBoolean("unfiltered", s.unfilteredScan)
            .apply()
    }

    /**
     * Enums are stored by name; a missing or unknown name falls back to the default instead of
     * throwing as valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumOr(key: String, default: T): T =
        prefs.getString(key, null)?.let { name -> enumValues<T>().firstOrNull { it.name == name } }
            ?: default
}
