/*
 * Pairs a chip's background color with its label color.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.ui.graphics.Color

data class ChipToneColors(val container: Color, val label: Color)
