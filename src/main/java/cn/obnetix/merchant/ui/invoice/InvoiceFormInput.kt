package cn.obnetix.merchant.ui.invoice

/** 开票表单输入 */
data class InvoiceFormInput(
    val titleType: InvoiceTitleType = InvoiceTitleType.Personal,
    val title: String = "",
    val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    val remark: String = "",
    val amountText: String = "",
)
