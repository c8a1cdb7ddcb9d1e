/*
 * Draws the login and registration form as plain fields bound to LoginViewModel properties. Each
 * keystroke writes straight back to the view model. The isRegister flag drives three things:
 * whether the display name field shows, the switch, and the button label. Submitting hands
 * onLoginSuccess to vm.submit. The loading flag disables the button and shows a spinner, and any
 * error appears below.
 */
package dev.allpub.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.allpub.android.ui.viewmodels.LoginViewModel

/** Log in or create an account on the server the user names; all logic is in [LoginViewModel]. */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, vm: LoginViewModel = viewModel()) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(vm.baseUrl, { vm.baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") })
        OutlinedTextField(vm.username, { vm.username = it }, Modifier.fillMaxWidth(), label = { Text("Username") })
        OutlinedTextField(vm.password, { vm.password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation())
        // The display name field is composed only in register mode, so it is not shown when
        // logging in.
        if (vm.isRegister) {
            OutlinedTextField(vm.displayName, { vm.displayName = it }, Modifier.fillMaxWidth(),
                label = { Text("Display name") })
        }
        // The whole row toggles the mode. The Switch gets a null callback so that a tap is handled
        // once, by the row.
        Row(Modifier.toggleable(vm.isRegister) { vm.isRegister = it }, verticalAlignment = Alignment.CenterVertically) {
            Switch(vm.isRegister, null)
            Text("Create an account", Modifier.padding(start = 8.dp))
        }
        // The button is disabled while loading, so a second submit cannot start during a request.
        Button({ vm.submit(onLoginSuccess) }, enabled = !vm.loading) {
            Text(if (vm.isRegister) "Register" else "Log in")
        }
        if (vm.loading) CircularProgressIndicator()
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
