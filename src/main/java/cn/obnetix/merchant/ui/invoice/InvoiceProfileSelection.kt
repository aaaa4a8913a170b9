/*
 * Derives the starting invoice choice from a group context, and picks the member automatically
 * only when exactly one exists.
 */
package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.data.GroupInvoiceContextDto
import cn.obnetix.merchant.data.GroupInvoiceMemberDto
import cn.obnetix.merchant.data.InvoiceProfileDto

data class InvoiceProfileSelection(
    val member: GroupInvoiceMemberDto? = null,
    val profile: InvoiceProfileDto? = null,
    val autoSelected: Boolean = false,
) {
    companion object {
        fun from(context: GroupInvoiceContextDto): InvoiceProfileSelection {
            // singleOrNull yields null for zero members or for two or more, which leaves an empty
            // selection for the user to fill.
            val member = context.members.singleOrNull()
            return if (member == null) {
                InvoiceProfileSelection()
            } else {
                InvoiceProfileSelection(
                    member = member,
                    profile = initialInvoiceProfile(member.profiles),
                    autoSelected = true,
                )
            }
        }
    }
}
