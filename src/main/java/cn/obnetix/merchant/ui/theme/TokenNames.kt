/*
 * Gives the tokens of Tokens.kt the lower-camel names that most screens import (inkSecondary,
 * cardColor, …). Each name reads the same value as its Tokens.kt counterpart; they live in their
 * own file because a top-level val and its capitalised twin would share one JVM getter name.
 */
package cn.obnetix.merchant.ui.theme

val bgColor = BgColor
val cardColor = CardColor
val brandPrimary = BrandPrimary
val brandContainer = BrandContainer
val inkPrimary = InkPrimary
val inkSecondary = InkSecondary
val dividerColor = DividerColor
val controlBorder = ControlBorder
val cardElevation = CardElevation

val statusIdleFg = StatusIdleFg
val statusIdleBg = StatusIdleBg
val statusDiningFg = StatusDiningFg
val statusDiningBg = StatusDiningBg
val statusPendingFg = StatusPendingFg
val statusPendingBg = StatusPendingBg
val statusOverdueFg = StatusOverdueFg
val statusOverdueBg = StatusOverdueBg
