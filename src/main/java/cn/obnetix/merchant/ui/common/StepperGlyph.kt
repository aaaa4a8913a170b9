/*
 * Declares the module-internal pair of glyph kinds, Minus and Plus.
 */
package cn.obnetix.merchant.ui.common

internal enum class StepperGlyph { Minus, Plus }
