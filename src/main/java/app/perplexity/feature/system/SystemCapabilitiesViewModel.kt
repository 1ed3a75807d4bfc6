/*
 * Exposes the probe's capability reports as a StateFlow: inspected once when the view model is
 * built, then replaced whole on each refresh call.
 */
package app.perplexity.feature.system

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.perplexity.core.system.CapabilityReport
import app.perplexity.core.system.SystemCapabilityProbe

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SystemCapabilitiesViewModel(
    private val probe: SystemCapabilityProbe,
) : ViewModel() {

    /**
     * The probe runs synchronously during construction, so the flow never starts empty.
     */
    private val _reports = MutableStateFlow(probe.inspect())
    val reports: StateFlow<List<CapabilityReport>> = _reports.asStateFlow()

    fun refresh() {
        // StateFlow emits nothing if the new list equals the current one.
        _reports.value = probe.inspect()
    }

    class Factory(
        private val probe: SystemCapabilityProbe,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SystemCapabilitiesViewModel(probe) as T
        }
    }
}
