/*
 * Pairs used and total counts; nothing checks that used stays within total.
 */
package cn.obnetix.merchant.data

data class SeatUsage(val used: Int, val total: Int)
