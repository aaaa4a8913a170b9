/*
 * Holds the text of the global network/server error banner.
 */
package cn.obnetix.merchant.data

/** 全局网络/服务端错误横幅，[message] 为展示文案。 */
data class NetworkBanner(val message: String)
