/*
 * Builds the app's navigation graph of login, timeline, thread and compose screens, and turns each
 * screen's callbacks into navigation calls. The start screen is read from
 * SessionManager.isLoggedIn when the graph is composed, so MainActivity initialises SessionManager
 * before composing it. The templated constants in Routes register the destinations. Routes.thread
 * and Routes.compose build the concrete paths passed to navigate.
 */
package dev.allpub.android

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.allpub.android.data.SessionManager
import dev.allpub.android.ui.screens.ComposeScreen
import dev.allpub.android.ui.screens.LoginScreen
import dev.allpub.android.ui.screens.ThreadScreen
import dev.allpub.android.ui.screens.TimelineScreen

@Composable
fun AppNavHost(navController: NavHostController = rememberNavController()) {
    val startDestination = if (SessionManager.isLoggedIn) Routes.TIMELINE else Routes.LOGIN
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Routes.LOGIN) {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate(Routes.TIMELINE) {
                        // Removing the login entry as well means Back from the timeline leaves the
                        // app instead of reopening the login form.
                        popUpTo(Routes.LOGIN) { inclusive = true }
                    }
                }
            )
        }
        composable(Routes.TIMELINE) {
            TimelineScreen(
                onOpenThread = { postId -> navController.navigate(Routes.thread(postId)) },
                onCompose = { navController.navigate(Routes.compose()) },
                onLogout = {
                    SessionManager.logout()
                    navController.navigate(Routes.LOGIN) {
                        // Drops the timeline from the back stack, so after logout Back cannot
                        // return to it.
                        popUpTo(Routes.TIMELINE) { inclusive = true }
                    }
                }
            )
        }
        composable(
            route = Routes.THREAD,
            arguments = listOf(navArgument("postId") { type = NavType.StringType })
        ) { entry ->
            val postId = entry.arguments?.getString("postId").orEmpty()
            // A missing postId argument reaches the screen as an empty string, not null.
            ThreadScreen(postId = postId, onBack = { navController.popBackStack() })
        }
        composable(
            route = Routes.COMPOSE,
            arguments = listOf(
                navArgument("inReplyTo") {
                    type = NavType.StringType
                    // A nullable argument with a null default lets the bare "compose" path from
                    // Routes.compose() match this destination when there is no reply target.
                    nullable = true
                    defaultValue = null
                }
            )
        ) { entry ->
            val inReplyTo = entry.arguments?.getString("inReplyTo")
            // Closing and a successful post both just pop back to the previous screen.
            ComposeScreen(
                inReplyTo = inReplyTo,
                onClose = { navController.popBackStack() },
                onPosted = {
                    navController.popBackStack()
                }
            )
        }
    }
}
