/*
 * Checks invoice form input against length limits, the company tax-number range and the order's
 * paid amount. It collects at most one message per field. Every check runs, so several fields can
 * fail together.
 */
@file:JvmName("InvoiceFormValidationKt")

package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.core.Money

fun validateInvoiceForm(
    input: InvoiceFormInput,
    paidCents: Long,
): InvoiceFormValidation {
    val errors = mutableMapOf<InvoiceField, String>()

    val title = input.title.trim()
    if (title.isEmpty()) {
        errors[InvoiceField.Title] = "请填写发票抬头"
    } else if (title.codePointCount(0, title.length) > 100) {
        errors[InvoiceField.Title] = "发票抬头不能超过 100 个字符"
    }

    val taxNo = input.taxNo.trim()
    val taxLen = taxNo.codePointCount(0, taxNo.length)
    when {
        // Checked first, so a 35-character company tax number reports this message rather than the
        // 15-20 range.
        taxLen > 30 -> errors[InvoiceField.TaxNo] = "税号不能超过 30 个字符"
        input.titleType == InvoiceTitleType.Company &&
            (taxLen < COMPANY_TAX_NO_MIN || taxLen > COMPANY_TAX_NO_MAX) ->
            errors[InvoiceField.TaxNo] = "公司税号必须为 $COMPANY_TAX_NO_MIN-$COMPANY_TAX_NO_MAX 位"
    }

    // Email and phone count UTF-16 units, unlike title, tax number and remark.
    if (input.email.trim().length > 100) {
        errors[InvoiceField.Email] = "邮箱不能超过 100 个字符"
    }
    if (input.phone.trim().length > 20) {
        errors[InvoiceField.Phone] = "手机号不能超过 20 个字符"
    }
    if (input.remark.trim().codePointCount(0, input.remark.trim().length) > 200) {
        errors[InvoiceField.Remark] = "备注不能超过 200 个字符"
    }

    val amountCents = Money.parseYuan(input.amountText)
    // First match wins: an unpaid order reports only that message, whatever the amount text is.
    when {
        paidCents <= 0L ->
            errors[InvoiceField.Amount] = "该订单未收款，不能开票"
        amountCents == null ->
            errors[InvoiceField.Amount] = "请输入正确的开票金额（元，最多两位小数）"
        amountCents <= 0L ->
            errors[InvoiceField.Amount] = "开票金额必须大于 0"
        amountCents > paidCents ->
            errors[InvoiceField.Amount] = "开票金额不能超过订单实收金额 ${Money.format(paidCents)}"
    }

    return InvoiceFormValidation(
        amountCents = amountCents?.takeIf { errors[InvoiceField.Amount] == null },
        errors = errors,
    )
}

const val COMPANY_TAX_NO_MIN = 15
const val COMPANY_TAX_NO_MAX = 20
