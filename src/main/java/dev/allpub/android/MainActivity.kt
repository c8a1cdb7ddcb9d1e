/*
 * Entry activity that initialises SessionManager with itself, then shows the navigation graph.
 */
package dev.allpub.android

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import dev.allpub.android.data.SessionManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because AppNavHost reads the login state.
        SessionManager.init(this)
        setContent {
            AppNavHost()
        }
    }
}
