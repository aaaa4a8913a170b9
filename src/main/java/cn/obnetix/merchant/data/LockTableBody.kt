package cn.obnetix.merchant.data

/** 锁台请求体 { "locked": bool } */
data class LockTableBody(val locked: Boolean)
