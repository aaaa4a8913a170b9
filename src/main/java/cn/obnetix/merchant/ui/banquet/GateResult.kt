/*
 * Closed set of gate outcomes, so a when over them can be exhaustive.
 */
package cn.obnetix.merchant.ui.banquet

internal sealed interface GateResult {
  data object Normal : GateResult

  data object Banquet : GateResult

  data object Blocked : GateResult
}
