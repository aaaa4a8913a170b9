/*
 * Holds the foreground and background colours that one status tone resolves to.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.ui.graphics.Color

data class ToneColors(val foreground: Color, val background: Color)
