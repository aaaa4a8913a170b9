/*
 * Draws a quantity control: a circular minus button, the current count and a circular plus button
 * in one 44dp-tall row. QuantityStepper works out whether each button is enabled from the overall
 * flag and the min/max bounds. It passes the glyph, label and callback to StepperButton, whose
 * Surface supplies a content color that StepperIcon reads to draw its lines. No state is kept
 * here, so the caller owns quantity and must change it inside onMinus and onPlus for the number to
 * move.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.theme.BgColor
import cn.obnetix.merchant.ui.theme.BrandContainer
import cn.obnetix.merchant.ui.theme.BrandPrimary
import cn.obnetix.merchant.ui.theme.InkPrimary
import cn.obnetix.merchant.ui.theme.InkSecondary

@Composable
fun QuantityStepper(
    quantity: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    enabled: Boolean = true,
    min: Int = 0,
    max: Int? = null,
) {
    // Minus turns off once quantity reaches min, for example min 0 and quantity 0, or when the
    // whole stepper is disabled.
    val minusEnabled = enabled && quantity > min
    // A null max means there is no upper bound; with max 5, quantity 4 keeps plus on and quantity
    // 5 turns it off.
    val plusEnabled = enabled && (max == null || quantity < max)
    Row(
        modifier = Modifier.height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        StepperButton(
            glyph = StepperGlyph.Minus,
            contentDescription = "减少",
            enabled = minusEnabled,
            onClick = onMinus,
        )
        Text(
            quantity.toString(),
            modifier = Modifier.widthIn(min = 40.dp),
            color = if (enabled) InkPrimary else InkSecondary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        StepperButton(
            glyph = StepperGlyph.Plus,
            contentDescription = "增加",
            enabled = plusEnabled,
            onClick = onPlus,
        )
    }
}

@Composable
private fun StepperButton(
    glyph: StepperGlyph,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled Surface ignores clicks, and the fill and content colors switch to the grey pair
    // at the same time.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .semantics {
                // The glyph is drawn rather than written as text, so this label is what
                // accessibility services announce.
                this.contentDescription = contentDescription
            },
        enabled = enabled,
        shape = CircleShape,
        color = if (enabled) BrandContainer else BgColor,
        contentColor = if (enabled) BrandPrimary else InkSecondary,
    ) {
        Box(contentAlignment = Alignment.Center) {
            StepperIcon(glyph)
        }
    }
}

@Composable
private fun StepperIcon(glyph: StepperGlyph) {
    // 线条颜色跟随 Surface 提供的内容色
    val iconColor = LocalContentColor.current
    Canvas(modifier = Modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        // A round cap reaches half the 2dp stroke past each end, so a 1dp inset brings the cap
        // exactly to the canvas edge.
        val inset = 1.dp.toPx()
        val center = this.size.height / 2f
        drawLine(
            color = iconColor,
            start = Offset(inset, center),
            end = Offset(this.size.width - inset, center),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // Both glyphs share the horizontal bar, and plus adds a vertical bar through the center to
        // make a cross.
        if (glyph == StepperGlyph.Plus) {
            val centerX = this.size.width / 2f
            drawLine(
                color = iconColor,
                start = Offset(centerX, inset),
                end = Offset(centerX, this.size.height - inset),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
