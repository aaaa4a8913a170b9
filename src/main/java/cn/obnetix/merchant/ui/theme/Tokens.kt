/*
 * Defines the raw color, shape and elevation values that the theme and the status color mappings
 * read from.
 */
package cn.obnetix.merchant.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val BgColor = Color(0xFFF5F6F8)
val CardColor = Color(0xFFFFFFFF)
val BrandPrimary = Color(0xFFE86A17)
val BrandContainer = Color(0xFFFFE8D9)
val InkPrimary = Color(0xFF1F2329)
val InkSecondary = Color(0xFF6B7280)
val DividerColor = Color(0xFFEEF0F3)
val ControlBorder = Color(0xFFC9CDD4)

// 桌卡状态 fg/bg 配对
val StatusIdleFg = Color(0xFF2E7D32)
val StatusIdleBg = Color(0xFFE8F5E9)
val StatusDiningFg = Color(0xFFE86A17)
val StatusDiningBg = Color(0xFFFFF3E0)
val StatusPendingFg = Color(0xFFD93025)
val StatusPendingBg = Color(0xFFFFEBEE)
val StatusOverdueFg = Color(0xFFB71C1C)
/**
 * Overdue and pending use the same background, so only the foreground color tells these two states
 * apart.
 */
val StatusOverdueBg = Color(0xFFFFEBEE)

/**
 * Corner radii grow from 4dp to 24dp across the five Material shape sizes, and MerchantTheme
 * passes this set to MaterialTheme.
 */
val MerchantShapes =
    Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

val CardElevation = 0.dp
