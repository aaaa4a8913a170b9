/*
 * Lists three receipt scopes, each paired with a lowercase string value.
 */
package cn.obnetix.merchant.ui.orders

enum class CustomerReceiptScope(val wire: String) {
    All("all"),
    Batches("batches"),
    Last("last"),
}
