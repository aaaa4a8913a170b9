/*
 * A NavHost destination written as a class: the class takes what the route needs, and Content draws
 * the screen for one back-stack entry. AppNav calls it inside composable(...) as
 * `with(Destination(...)) { Content(it) }`.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal interface ScreenContent {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry)
}
