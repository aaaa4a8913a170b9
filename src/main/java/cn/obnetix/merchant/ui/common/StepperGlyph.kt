/*
 * Declares a file-private pair of glyph kinds, Minus and Plus.
 */
package cn.obnetix.merchant.ui.common

private enum class StepperGlyph { Minus, Plus }
