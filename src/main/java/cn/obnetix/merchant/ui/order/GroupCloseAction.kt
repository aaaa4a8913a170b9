/*
 * The three possible actions for closing the current table group: Ignore, Dismiss or Leave.
 */
package cn.obnetix.merchant.ui.order

/** 对当前联台单的关闭处理动作。 */
enum class GroupCloseAction {
    Ignore,
    Dismiss,
    Leave,
}
