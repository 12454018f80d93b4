/*
 * Builds chip rows for the settings block. Each factory binds one SpikeSettings field to a
 * SettingChipsContent: its selected predicate reads the activity's current settings, and its
 * onSelect copies them with that field replaced and passes the copy to updateSettings, which saves
 * it. An editable of false disables every chip.
 */
package gr.dralemex.spike

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A row of chips, one per option, of which the selected one is the setting's value. */
internal class SettingChipsContent<T>(
    private val options: List<T>,
    private val label: (T) -> String,
    private val selected: (T) -> Boolean,
    private val editable: Boolean,
    private val onSelect: (T) -> Unit,
) {

    /**
     * The context parameter means invoke can only be called from inside a FlowRow, which lays the
     * chips out and wraps them.
     */
    context(sc: FlowRowScope)
    @Composable
    operator fun invoke() {
        options.forEach { option ->
            FilterChip(
                selected = selected(option),
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                enabled = editable,
            )
        }
    }
}

/**
 * Reading activity.settings inside the predicate is a snapshot read, so the selected chip follows
 * each update.
 */
internal fun advertisingIntervalContent(activity: MainActivity, editable: Boolean) =
    SettingChipsContent(AdvInterval.entries, { it.label }, { activity.settings.advInterval == it }, editable) {
        activity.updateSettings(activity.settings.copy(advInterval = it))
    }

internal fun scanModeContent(activity: MainActivity, editable: Boolean) =
    SettingChipsContent(ScanModeSetting.entries, { it.label }, { activity.settings.scanMode == it }, editable) {
        activity.updateSettings(activity.settings.copy(scanMode = it))
    }

internal fun cardRotationContent(activity: MainActivity, editable: Boolean) = RotationChipsContent(activity, editable)

@Composable
internal fun RotationChipLabel(minutes: Int) = Text("$minutes min")
