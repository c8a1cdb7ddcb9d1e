/*
 * Builds the post and reply editor on top of a ComposeViewModel that holds the text, the
 * attachment, the busy flag and the messages. Picking an image runs through the system content
 * picker. The picked file is read fully into bytes on the spot, together with its display name and
 * MIME type, and handed to the view model. Post calls vm.post with onPosted. Status and error text
 * come back from the view model and are shown under the field.
 */
package dev.allpub.android.ui.screens

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.allpub.android.ui.viewmodels.ComposeViewModel

/** Writes a post, or a reply when [inReplyTo] is given, with an optional image. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(inReplyTo: String?, onClose: () -> Unit, onPosted: () -> Unit) {
    // The initializer runs only when no ComposeViewModel exists yet for this owner, so inReplyTo
    // is read once.
    val vm = viewModel { ComposeViewModel(inReplyTo) }
    val resolver = LocalContext.current.contentResolver
    // GetContent returns a content Uri, or null when the user cancels; a cancel leaves any current
    // attachment unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The whole file is read into memory, and if no stream can be opened nothing is attached.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // The display name is null when the query returns no cursor or no row.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        vm.setAttachment(bytes, resolver.getType(uri), name)
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("New post") }, navigationIcon = { TextButton(onClose) { Text("Close") } },
            actions = {
                if (vm.busy) CircularProgressIndicator()
                TextButton({ vm.post(onPosted) }, enabled = !vm.busy) { Text("Post") }
            })
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(vm.content, { vm.content = it }, Modifier.fillMaxWidth(), label = { Text("Content") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ picker.launch("image/*") }) { Text("Attach image") }
                // The name and the Remove button appear only while an attachment is set.
                vm.attachmentName?.let {
                    Text(it, Modifier.padding(horizontal = 8.dp))
                    TextButton(vm::clearAttachment) { Text("Remove") }
                }
            }
            vm.status?.let { Text(it) }
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
