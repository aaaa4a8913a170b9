/*
 * Content-type function that returns null for every row, including a null one.
 */
package cn.obnetix.merchant.ui.orders

private object NullItemContentType : (OrderRowUi?) -> Any? {
    override fun invoke(input: OrderRowUi?): Any? = null
}
