/*
 * Shows one filter chip per rotation interval (1, 5, 15 minutes) in a flow row; clicking one
 * stores that interval in the activity's settings, selecting its chip.
 */
package gr.dralemex.spike

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RotationChipsContent(
    private val activity: MainActivity,
    private val editable: Boolean,
) {

    context(sc: FlowRowScope)
    @Composable
    operator fun invoke() {
        val options = listOf(1, 5, 15)
        options.forEach { minutes ->
            val onClick = remember(activity, minutes) { { activity.updateSettings(activity.settings.copy(rotationMinutes = minutes)) } }
            FilterChip(
                selected = activity.settings.rotationMinutes == minutes,
                onClick = onClick,
                label = { RotationChipLabel(minutes) },
                enabled = editable,
            )
        }
    }
}
