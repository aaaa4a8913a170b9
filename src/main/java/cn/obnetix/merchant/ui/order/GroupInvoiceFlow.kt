/*
 * Pure helpers that keep a group-invoice panel's member and profile selection in step with a
 * refreshed context, and decide how a pending invoice gets issued. The three selection functions
 * each return a new InvoiceProfileSelection instead of mutating one. A manual pick sets
 * autoSelected to false, so later refreshes keep that pick. planPendingInvoice turns the pending
 * invoice and the paid amount into a plan, which pendingInvoiceConfirmation renders as dialog
 * text.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.GroupInvoiceContextDto
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.ui.invoice.InvoiceProfileSelection
import cn.obnetix.merchant.ui.invoice.initialInvoiceProfile

/**
 * 刷新组合开票上下文后，把面板状态更新为最新口径。
 * - 未选成员或自动默认：重新默认成员与抬头；
 * - 原选成员已不存在：回落默认；
 * - 用户手动选定的具体成员：换成最新的该成员，抬头尽量沿用、没有再回落。
 * 无组合上下文时原样返回。
 */
fun applyGroupInvoiceContext(
    context: GroupInvoiceContextDto?,
    current: InvoiceProfileSelection,
): InvoiceProfileSelection {
    if (context == null) return current
    val manualMember = current.member
    // Only a manual pick that has a member survives a refresh. An automatic default, or a
    // selection with no member, falls through to a fresh default.
    if (!current.autoSelected && manualMember != null) {
        val fresh = context.members.find { it.memberId == manualMember.memberId }
            ?: return InvoiceProfileSelection.from(context) // 旧成员不在了，回落默认
        // 按 id 沿用原抬头；找不到或原先未选时回落到默认抬头。
        val chosen = current.profile
        // The old profile is matched by id in the fresh member's list, so the returned profile is
        // the refreshed object rather than the stale one.
        val chosenProfile = chosen
            ?.let { old -> fresh.profiles.find { it.id == old.id } }
            ?: initialInvoiceProfile(fresh.profiles)
        return InvoiceProfileSelection(member = fresh, profile = chosenProfile, autoSelected = false)
    }
    // 未选成员 / 自动默认：整轮重新默认
    return InvoiceProfileSelection.from(context)
}

/** 面板内切换成员，并重新默认该人抬头；成员不存在时返回空选择。 */
fun pickGroupInvoiceMember(context: GroupInvoiceContextDto, memberId: String): InvoiceProfileSelection {
    // An unknown id yields an empty selection, which canOpenGroupInvoiceForm rejects because its
    // member is null.
    val member = context.members.find { it.memberId == memberId }
        ?: return InvoiceProfileSelection()
    return InvoiceProfileSelection(
        member = member,
        profile = initialInvoiceProfile(member.profiles),
        autoSelected = false,
    )
}

/** 只切抬头（不换成员）。无成员时不变更。 */
fun pickGroupInvoiceProfile(
    current: InvoiceProfileSelection,
    profile: InvoiceProfileDto,
): InvoiceProfileSelection =
    if (current.member == null) current
    else current.copy(profile = profile, autoSelected = false)

/**
 * 取信息单用的订单 id：
 * 组合成员带自己的单用自己的，否则用主单保底。
 */
fun groupInvoiceOrderId(primaryOrderId: String?, selection: InvoiceProfileSelection): String? =
    selection.member?.orderId?.takeIf { it.isNotBlank() } ?: primaryOrderId

/**
 * 待开票发票的处理计划。**纯函数**：
 * - 无待开票发票 → NONE；
 * - 待办发票金额 ≤ 实收 → 按待办金额开票；
 * - 待办金额 **>** 实收 → 按实收重新登记。
 * [paidCents] 为 0 时不触发收敛，照常按待办金额开票。
 */
internal fun planPendingInvoice(pending: InvoiceDto?, paidCents: Long): PendingInvoicePlan =
    if (pending == null || !pending.isPending) {
        PendingInvoicePlan(PendingInvoiceAction.NONE)
    } else if (paidCents > 0 && pending.amountCents > paidCents) {
        // This branch is reached only when paidCents is positive and below the pending amount. For
        // example, pending 12000 with paid 10000 gives RECREATE at 10000, while paid 0 gives ISSUE
        // at 12000.
        PendingInvoicePlan(
            action = PendingInvoiceAction.RECREATE,
            amountCents = paidCents,
            pending = pending,
            notice = "发票金额已按实收 ${Money.format(paidCents)} 收敛（原登记 ${Money.format(pending.amountCents)}）",
        )
    } else {
        // Equal amounts also land here, so pending 10000 with paid 10000 issues at 10000.
        PendingInvoicePlan(PendingInvoiceAction.ISSUE, pending.amountCents, pending)
    }

/**
 * 弹窗确认文案：把本次将按什么金额开票说清楚；
 * 收敛场景给醒目提示。
 */
internal fun pendingInvoiceConfirmation(plan: PendingInvoicePlan): PendingInvoiceConfirmation {
    // A plan without a pending invoice gets the no-pending text, whatever its action.
    val pending = plan.pending ?: return PendingInvoiceConfirmation("没有待开票的发票。", false)
    return when (plan.action) {
        PendingInvoiceAction.NONE -> PendingInvoiceConfirmation("没有待开票的发票。", false)
        PendingInvoiceAction.ISSUE -> PendingInvoiceConfirmation(
            message = "已登记发票「${pending.title.ifBlank { "—" }}」${Money.format(pending.amountCents)}：" +
                "将按此金额开票并打印信息单。",
            amountChanged = false,
        )
        // Here plan.amountCents is the paid amount, so the text sets the original registration
        // against what will actually be issued. warn marks the void-and-recreate path.
        PendingInvoiceAction.RECREATE -> PendingInvoiceConfirmation(
            message = "已登记发票金额 ${Money.format(pending.amountCents)} 高于实收 ${Money.format(plan.amountCents)}" +
                "：将作废原发票、按实收重新登记后开票打印。",
            amountChanged = true,
        )
    }
}

/** 能否保存待开票发票：应付金额不大于 0 时不能登记。 */
fun canSavePendingInvoice(payableCents: Long): Boolean = payableCents > 0

/** 能否进入登记表单：需有组合上下文、成员非空且已选中成员。 */
fun canOpenGroupInvoiceForm(
    context: GroupInvoiceContextDto?,
    selection: InvoiceProfileSelection,
): Boolean = context != null && context.members.isNotEmpty() && selection.member != null
