/*
 * Hosts the single Compose screen and owns the settings it edits. onCreate loads the settings from
 * SettingsStore before composing, and every change goes through updateSettings, which sets
 * snapshot state and then saves. Starting discovery first checks runtime permissions and starts
 * DiscoveryService only once all of them are held. shareLog hands a log file to other apps through
 * a FileProvider URI.
 */
package gr.dralemex.spike

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : ComponentActivity() {

    private lateinit var store: SettingsStore

    /** Snapshot state, so that the screen recomposes when it changes. */
    var settings by mutableStateOf(SpikeSettings())
        private set

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. A single refusal leaves the service stopped.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) DiscoveryService.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)
        settings = store.load()
        setContent { MaterialTheme { SpikeScreen(this) } }
    }

    fun updateSettings(s: SpikeSettings) {
        settings = s
        store.save(s)
    }

    /** Asks for the permissions still missing; the service starts once all are granted. */
    fun startDiscovery() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are not
        // asked for it.
        val needed = listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) + if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) DiscoveryService.start(this) else permissionRequest.launch(missing.toTypedArray())
    }

    fun shareLog(path: String) {
        // The file must lie under a path configured for this provider authority, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "gr.dralemex.spike.logs", File(path))
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Share log"))
    }
}
