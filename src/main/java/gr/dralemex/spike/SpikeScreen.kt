/*
 * Renders the app's single screen from DiscoveryState.state, which is collected as Compose state
 * so that each new UiState recomposes the list. Rows come in a fixed order: controls and status,
 * the settings block, the own card and the log file when present, then one row per peer. Clicks
 * are routed back to MainActivity or DiscoveryService, and the screen holds no state of its own.
 */
package gr.dralemex.spike

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/** The app's one screen: start/stop, settings, my card, the log and who is nearby. */
@Composable
internal fun SpikeScreen(activity: MainActivity) {
    val state by DiscoveryState.state.collectAsState()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // While running, the button stops the service directly. Otherwise it goes through
                // startDiscovery, so missing permissions are requested first.
                Button(onClick = { if (state.running) DiscoveryService.stop(activity) else activity.startDiscovery() }) {
                    Text(if (state.running) "Stop" else "Start")
                }
                Text(
                    when {
                        state.advertising -> "Running, advertising"
                        state.running -> "Running"
                        else -> "Stopped"
                    },
                )
            }
            state.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        item {
            // Settings are read-only while a run is in progress, so the values shown cannot change
            // under a running service.
            with(SpikeScreenItemContent(activity, editable = !state.running)) { invoke() }
        }
        state.myCard?.let { card ->
            item {
                Column {
                    Text("My card", style = MaterialTheme.typography.titleMedium)
                    Text("EID ${state.myEidHex}")
                    Text(card.tagline)
                    // nextRotationAt is treated as epoch milliseconds and shown in the device's
                    // locale and time zone.
                    Text("Next rotation ${DateFormat.getTimeInstance().format(Date(state.nextRotationAt))}")
                }
            }
        }
        state.logFile?.let { path ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the file name is shown; the Share button receives the full path.
                    Text(path.substringAfterLast('/'))
                    OutlinedButton(onClick = { activity.shareLog(path) }) { Text("Share") }
                }
            }
        }
        item { Text("Nearby (${state.peers.size})", style = MaterialTheme.typography.titleMedium) }
        // LazyColumn rejects duplicate keys, so each peer's eidHex must be unique within the list.
        items(state.peers, key = { it.eidHex }) { peer ->
            Column {
                Text(peer.eidHex)
                Text(peer.card.tagline)
                Text(
                    "${peer.bucket.name} · ${peer.lastRssi} dBm · ${peer.sightings} sightings" +
                        if (peer.atMyEvent) " · same event" else "",
                )
            }
        }
    }
}
