/*
 * Holds one process-wide UiState in a StateFlow, and update replaces it atomically, retrying the
 * transform if another update lands concurrently.
 */
package gr.dralemex.spike

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DiscoveryState {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun update(transform: (UiState) -> UiState) = _state.update(transform)
}
