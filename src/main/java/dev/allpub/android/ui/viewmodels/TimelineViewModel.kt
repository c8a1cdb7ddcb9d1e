/*
 * Loads the timeline into Compose-observable state. refresh runs once from init and can be called
 * again. Each call resets state to Loading, then replaces it with the mapped items or an error.
 */
package dev.allpub.android.ui.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.allpub.android.data.ApiClient
import dev.allpub.android.data.model.APObjectView
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Drives the timeline screen: loads the timeline items. */
class TimelineViewModel : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Loaded(val items: List<APObjectView>) : State
        data class Error(val message: String) : State
    }

    var state: State by mutableStateOf(State.Loading)
        private set

    init {
        refresh()
    }

    fun refresh() {
        state = State.Loading
        viewModelScope.launch {
            state = try {
                val api = ApiClient.service()
                val collection = api.timeline()
                // Entries in orderedItems that are not JSON objects are skipped, so an empty or
                // all-non-object collection still yields Loaded with an empty list.
                State.Loaded(collection.orderedItems.mapNotNull { it as? JsonObject }.map(::APObjectView))
            } catch (error: Exception) {
                State.Error(error.message ?: error::class.java.simpleName)
            }
        }
    }
}
