/*
 * Renders the settings block of one list item: three single-line text fields, three labelled
 * option rows and a debug switch. Values are read from activity.settings. Every change builds a
 * copy of the settings with one field replaced and hands it to activity.updateSettings. The
 * editable flag goes to each input and to the option-row builders, so one instance is either fully
 * interactive or fully read-only.
 */
package gr.dralemex.spike

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.dralemex.card.DiscoveryCard

// Settings item of the SpikeScreen list; inputs are disabled unless editable.
internal class SpikeScreenItemContent(
    private val activity: MainActivity,
    private val editable: Boolean,
) {

/**
 * Declared as an operator extension on LazyItemScope, so an instance is called like a function
 * from inside a lazy list item.
 */
@Composable
operator fun LazyItemScope.invoke() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // This snapshot is used only for the displayed values; the change handlers read
        // activity.settings again when they fire, so each copy starts from the settings current at
        // edit time.
        val settings = activity.settings
        OutlinedTextField(
            value = settings.runLabel,
            onValueChange = { v ->
                activity.updateSettings(activity.settings.copy(runLabel = v.take(24)))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Run label") },
            singleLine = true,
        )
        OutlinedTextField(
            value = settings.tagline,
            onValueChange = { v ->
                activity.updateSettings(activity.settings.copy(tagline = DiscoveryCard.clampTagline(v)))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Short line (for negotiated row, per device)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = settings.eventCode,
            onValueChange = { v ->
                activity.updateSettings(activity.settings.copy(eventCode = v.take(32)))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = editable,
            label = { Text("Event code") },
            singleLine = true,
        )
        Text("Advertising interval", style = MaterialTheme.typography.labelLarge)
        // FlowRow wraps the options onto further lines when they do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The builder's result is invoked at once, so its content is emitted inside this
            // FlowRow.
            advertisingIntervalContent(activity, editable)()
        }
        Text("Scan mode", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            scanModeContent(activity, editable)()
        }
        Text("Card rotation", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            cardRotationContent(activity, editable)()
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label take the remaining width, which pushes the switch to the
            // end of the row.
            Text("Unfiltered scan (debug)", modifier = Modifier.weight(1f))
            Switch(
                checked = settings.unfilteredScan,
                onCheckedChange = { activity.updateSettings(activity.settings.copy(unfilteredScan = it)) },
                enabled = editable,
            )
        }
    }
}
}
