/*
 * Shows one post and its replies from a ThreadViewModel keyed by postId, with a reply bar pinned
 * below. The loading state chooses between a spinner, a retryable error and a list. Every item is
 * drawn by the renderer PluginManager picks for its type. Sending and its error are tracked apart
 * from loading, so a failed send does not replace the list.
 */
package dev.allpub.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.allpub.android.plugin.PluginManager
import dev.allpub.android.ui.viewmodels.ThreadViewModel

/** One post and its replies, with a field to reply. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(postId: String, onBack: () -> Unit) {
    // The initializer captures postId and runs only when no ThreadViewModel exists yet for this
    // owner.
    val vm = viewModel { ThreadViewModel(postId) }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Thread") }, navigationIcon = { TextButton(onBack) { Text("Back") } })
    }) { padding ->
        Column(Modifier.padding(padding)) {
            // The weight gives the list all the height left over, which keeps the reply row at the
            // bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (val state = vm.state) {
                    ThreadViewModel.State.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    is ThreadViewModel.State.Error -> LoadError(state.message, vm::load)
                    is ThreadViewModel.State.Loaded -> LazyColumn {
                        // The root post is always first, followed by the replies in the order they
                        // arrive.
                        items(listOf(state.post) + state.replies) { view ->
                            PluginManager.default.rendererFor(view.type).Render(view, null)
                            HorizontalDivider()
                        }
                    }
                }
            }
            // The send error sits above the reply row and stays apart from the load state shown in
            // the box.
            vm.sendError?.let { Text(it, Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.error) }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(vm.replyText, { vm.replyText = it }, Modifier.weight(1f), label = { Text("Reply") })
                // Send is disabled while a reply is in flight.
                Button(vm::sendReply, Modifier.padding(start = 8.dp), enabled = !vm.sending) { Text("Send") }
            }
        }
    }
}
