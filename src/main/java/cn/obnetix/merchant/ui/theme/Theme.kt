/*
 * Builds the app's single light Material 3 color scheme from the brand tokens. It wraps content in
 * MaterialTheme with that scheme and the shared shapes.
 */
package cn.obnetix.merchant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * All surface container levels map to the card color, so Material components that use tonal
 * container levels draw cards in the same flat color.
 */
private val LightColors = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandContainer,
    onPrimaryContainer = BrandPrimary,
    background = BgColor,
    onBackground = InkPrimary,
    surface = CardColor,
    onSurface = InkPrimary,
    surfaceVariant = BgColor,
    onSurfaceVariant = InkSecondary,
    outlineVariant = DividerColor,
    outline = ControlBorder,
    surfaceContainer = CardColor,
    surfaceContainerHigh = CardColor,
    surfaceContainerHighest = CardColor,
)

@Composable
fun MerchantTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        shapes = MerchantShapes,
        content = content,
    )
}
