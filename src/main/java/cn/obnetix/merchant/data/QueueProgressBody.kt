/*
 * Serializable body that carries a queue's progress as a single string value.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueProgressBody(val progress: String)
