/*
 * Shows the feed from TimelineViewModel inside a top bar with refresh, compose and logout actions.
 * Depending on the state, the body is a spinner, an error with retry, or a lazy list. Every item
 * is drawn by whichever renderer PluginManager returns for its type. An item opens its thread only
 * when it has an id. LoadError is shared with the thread screen.
 */
package dev.allpub.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.allpub.android.R
import dev.allpub.android.plugin.PluginManager
import dev.allpub.android.ui.viewmodels.TimelineViewModel

/** The feed: each item drawn by the renderer that claims its type. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreen(
    onOpenThread: (String) -> Unit,
    onCompose: () -> Unit,
    onLogout: () -> Unit,
    vm: TimelineViewModel = viewModel(),
) {
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
            TextButton(vm::refresh) { Text("Refresh") }
            TextButton(onCompose) { Text("New post") }
            TextButton(onLogout) { Text("Log out") }
        })
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Retry and Refresh both call vm.refresh, so retrying an error is the same as a manual
            // refresh.
            when (val state = vm.state) {
                TimelineViewModel.State.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is TimelineViewModel.State.Error -> LoadError(state.message, vm::refresh)
                is TimelineViewModel.State.Loaded -> LazyColumn {
                    items(state.items) { item ->
                        val id = item.id
                        PluginManager.default.rendererFor(item.type)
                            .Render(item, if (id != null) ({ onOpenThread(id) }) else null)
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** A load that failed: its message, and a button that tries again. */
@Composable
internal fun LoadError(message: String, onRetry: () -> Unit) {
    // Shows the message in the error colour above a button that runs onRetry.
    Column(Modifier.padding(16.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(onRetry) { Text("Retry") }
    }
}
