package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 锁台响应：{ locked }，缺省为 false */
@Serializable
data class LockTableResultDto(val locked: Boolean = false)
