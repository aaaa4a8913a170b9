/*
 * Renders the pill-shaped filter chips for the tables screen. Every chip goes through TablePill,
 * which picks one of three colour palettes from its flags, can centre its label, and draws no
 * visible border. ViewModeChip is the plain form, which keeps all of TablePill's defaults.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.obnetix.merchant.ui.cashier.TableViewMode
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.statusIdleBg
import cn.obnetix.merchant.ui.theme.statusIdleFg

// Display label for each table view mode.
private val TableViewMode.label: String
    get() = when (this) {
        TableViewMode.Grid -> "\u7f51\u683c"
        TableViewMode.Map -> "\u5730\u56fe"
        TableViewMode.List -> "\u5217\u8868"
    }

@Composable
private fun ViewModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) = TablePill(label = label, selected = selected, onClick = onClick)

/**
 * Draws a fully rounded FilterChip whose look depends on its flags; selection only changes
 * colours, and onClick is passed through without change.
 */
@Composable
private fun TablePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    centerLabel: Boolean = false,
    areaStyle: Boolean = false,
) {
    // areaStyle is checked before primary, so when both are true the area palette wins.
    val colors = when {
        areaStyle -> FilterChipDefaults.filterChipColors(
            containerColor = brandContainer,
            labelColor = brandPrimary,
            selectedContainerColor = brandPrimary,
            selectedLabelColor = Color.White,
        )
        // Selected and unselected colours are the same here, so a primary chip looks the same
        // whether or not it is selected.
        primary -> FilterChipDefaults.filterChipColors(
            containerColor = brandPrimary,
            labelColor = Color.White,
            selectedContainerColor = brandPrimary,
            selectedLabelColor = Color.White,
        )
        else -> FilterChipDefaults.filterChipColors(
            containerColor = statusIdleBg,
            labelColor = statusIdleFg,
            selectedContainerColor = brandContainer,
            selectedLabelColor = brandPrimary,
        )
    }
    // RoundedCornerShape(50) means 50 percent corners, which turns the chip into a pill at any
    // size.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            if (centerLabel) {
                // The label Box fills the chip's label width, so centring is only visible when the
                // modifier makes the chip wider than its text.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(label, style = MaterialTheme.typography.labelMedium)
                }
            } else {
                // Default path: the text sits at the chip's normal label position.
                Text(label, style = MaterialTheme.typography.labelMedium)
            }
        },
        modifier = modifier,
        shape = RoundedCornerShape(50),
        colors = colors,
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Color.Transparent,
            selectedBorderColor = Color.Transparent,
        ),
    )
}
