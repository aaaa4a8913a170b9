/*
 * Maps chip selection state to brand colors in plain Kotlin, then feeds both states into Material3
 * filter chip colors. The tones can therefore be checked without Compose, while the composable
 * stays the only place that touches Material defaults.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** Pure tones for selectable chips (no Compose — selection → color mapping). */
fun filterChipTone(selected: Boolean): ChipToneColors =
    if (selected) ChipToneColors(container = brandContainer, label = brandPrimary)
    else ChipToneColors(container = Color.Transparent, label = inkSecondary)

/**
 * Unselected chips get a transparent background with secondary ink. Selected chips get the brand
 * container with a brand-primary label.
 */
@Composable
fun filterChipColors(): SelectableChipColors =
    FilterChipDefaults.filterChipColors(
        containerColor = filterChipTone(false).container,
        labelColor = filterChipTone(false).label,
        selectedContainerColor = filterChipTone(true).container,
        selectedLabelColor = filterChipTone(true).label,
    )
