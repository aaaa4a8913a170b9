/*
 * Pairs a group invoice member with an optional invoice profile.
 */
package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.data.GroupInvoiceMemberDto
import cn.obnetix.merchant.data.InvoiceProfileDto

data class InvoiceMemberOption(
    val member: GroupInvoiceMemberDto,
    val initialProfile: InvoiceProfileDto?,
)
