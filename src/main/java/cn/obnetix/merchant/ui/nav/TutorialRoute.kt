/*
 * Shows the tutorial screen as a navigation destination, supplying only a back callback that pops
 * the back stack.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.ui.tutorial.TutorialScreen

private class TutorialRoute(
    private val navController: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController so TutorialScreen gets a stable callback; the Boolean from
        // popBackStack is dropped.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        TutorialScreen(onBack = onBack)
    }
}
