/*
 * Renders the cashier's left column for the selected table. It shows a header with the pending
 * item count, then one scrolling list with the table's submitted order lines above the locally
 * held cart lines, then the pending total, status messages and an action bar. All data comes in
 * through CashierUiState and every action goes out through callbacks. The pane's only state of its
 * own is which cart line's remark dialog is open. CartPane picks the button labels and targets,
 * CartLines builds the list from SubmittedLine and LocalLine rows, and RemarkDialog edits a draft
 * and returns it through onSetRemark. While state.submitting is true, the steppers, the remark
 * entry and the primary button are all disabled.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.EmptyState
import cn.obnetix.merchant.ui.common.PrimaryActionBar
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusPendingFg

// 收银左栏：把当前桌的「已下单明细 + 未下单暂存明细」合并成一份单据滚动；
// 底栏合计（未下单暂存合计）+ 下单（主按钮）+ 结账（次按钮）；
// 拉单出错（orderError）时顶部给重试条。
@Composable
fun CartPane(
  state: CashierUiState,
  modifier: Modifier = Modifier,
  onIncrement: (String) -> Unit = {},
  onDecrement: (String) -> Unit = {},
  onSetRemark: (String, String) -> Unit = { _, _ -> },
  onSubmitOrder: () -> Unit = {},
  sharedOrderMode: Boolean = false,
  onToggleSharedOrder: (() -> Unit)? = null,
  onSubmitShared: (() -> Unit)? = null,
  onConfirmUnknownSubmit: () -> Unit = {},
  onRetryOrder: () -> Unit = {},
  onCheckout: () -> Unit = {},
  allowCheckout: Boolean = true,
  submitLabelOverride: String? = null,
  onOpenGroupBill: (() -> Unit)? = null,
) {
  // 备注弹窗：记录当前正在编辑备注的未下单行 id；null = 不显示
  var remarkLineId by remember { mutableStateOf<String?>(null) }
  // 下单中冻结购物车加减与备注编辑
  val editable = !state.submitting
  // The caller's modifier is applied first, so the caller controls width. This Box then fills the
  // height and insets the card by 16dp on every side.
  Box(
    modifier = modifier
      .fillMaxHeight()
      .padding(16.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // The return@AppCard below leaves only this content lambda, so the remark dialog code after
    // the Box still runs on every recomposition.
    AppCard(
      modifier = Modifier.fillMaxSize(),
    ) {
      // 标题行
      Row(
        modifier = Modifier
          .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "购物车",
          style = MaterialTheme.typography.titleMedium,
          color = inkPrimary,
          fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1f))
        // The count appears only when positive, so an empty cart leaves just the title in the
        // header row.
        if (state.cartCount > 0) {
          Text(
            text = "待下单 ${state.cartCount} 件",
            style = MaterialTheme.typography.bodySmall,
            color = inkSecondary,
            maxLines = 1,
          )
        }
      }
      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

      // With no table selected, nothing after this block is emitted: no unsynced mark, retry
      // banner, lines, total or action bar.
      if (state.selectedTable == null) {
        // 未选桌：左栏给引导空态，下单/结账入口不出现
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
          contentAlignment = Alignment.Center,
        ) {
          EmptyState(title = "未选择桌台", hint = "返回桌台页选一张桌")
        }
        // This exits the card content only, not CartPane.
        return@AppCard
      }

      // 本地开台标记：已开台但尚未下单同步
      if (state.hasUnsyncedOpen) {
        Text(
          text = "已开台（未下单，下单后同步）",
          style = MaterialTheme.typography.labelSmall,
          color = brandPrimary,
        )
      }

      // 拉单失败：重试条
      state.orderError?.let { err ->
        RetryBanner(
          message = err,
          onRetry = onRetryOrder,
        )
      }

      // 单据滚动区（占剩余空间）
      CartLines(
        state = state,
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f),
        editable = editable,
        onIncrement = onIncrement,
        onDecrement = onDecrement,
        onEditRemark = { lineId -> remarkLineId = lineId },
      )

      // This divider separates the weighted scroll area from the footer, which keeps its natural
      // height at the bottom of the card.
      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

      // 合计 = 未下单暂存合计（已下单部分不含）
      Row(
        modifier = Modifier
          .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "合计",
          style = MaterialTheme.typography.titleMedium,
          color = inkPrimary,
        )
        // The total is state.cartTotalCents alone and never adds submitted lines. For example, if
        // the order already holds 3 items and the cart holds one line worth 1200 cents, this shows
        // Money.format(1200).
        Text(
          text = Money.format(state.cartTotalCents),
          style = MaterialTheme.typography.headlineSmall,
          color = brandPrimary,
          fontWeight = FontWeight.SemiBold,
        )
      }
      // 提交失败提示
      state.submitError?.let { err ->
        Text(
          text = err,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.error,
        )
      }
      // 提交通知：不是错，用品牌色
      state.submitNotice?.let { notice ->
        Text(
          text = notice,
          style = MaterialTheme.typography.bodySmall,
          color = brandPrimary,
        )
      }
      // 上一次提交结果未知：提示先核对已点明细
      if (state.submitOutcomeUnknown) {
        // This warning goes with the primary button's action, which switches to
        // onConfirmUnknownSubmit while submitOutcomeUnknown is set.
        Text(
          text = "上一次提交结果未知，请先核对上面的已点明细，再确认提交",
          style = MaterialTheme.typography.bodySmall,
          color = statusPendingFg,
        )
      }
      // 下单范围切换：本单仅此桌 / 多桌拼单；仅在给了切换回调时显示
      if (onToggleSharedOrder != null) {
        // The two chips act as a single choice. Each chip calls the same toggle callback, and only
        // when it is not already the selected one.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = "下单范围",
            style = MaterialTheme.typography.bodySmall,
            color = inkSecondary,
          )
          // Tapping the chip that is already selected does nothing. With sharedOrderMode false,
          // tapping this chip is a no-op, and tapping the other chip calls onToggleSharedOrder
          // once.
          FilterChip(
            selected = !sharedOrderMode,
            onClick = { if (sharedOrderMode) onToggleSharedOrder() },
            label = { Text("本单仅此桌") },
          )
          FilterChip(
            selected = sharedOrderMode,
            onClick = { if (!sharedOrderMode) onToggleSharedOrder() },
            label = { Text("多桌拼单") },
          )
        }
        // The per-table amount is recomputed from the cart lines on each recomposition. For
        // example, lines of 800 cents × 2 and 500 cents × 1 give 2100 cents.
        if (sharedOrderMode) {
          // 每桌金额 = 购物车合计，提交后复制到各桌
          val perTable = state.cart.sumOf { it.unitPriceCents * it.quantity }
          Text(
            text = "每桌合计 ${Money.format(perTable)}，提交后复制到每张有效桌",
            style = MaterialTheme.typography.bodySmall,
            color = brandPrimary,
          )
        }
      }
      // 结果未知时主按钮改为确认提交；有结账或合并账单入口时主按钮用品牌色并给次按钮
      PrimaryActionBar(
        primaryLabel = when {
          // Label priority: submitting comes first, then shared mode, then submitLabelOverride,
          // then state.submitLabel.
          state.submitting -> "提交中…"
          sharedOrderMode -> "全场下单"
          else -> submitLabelOverride ?: state.submitLabel
        },
        onPrimary = when {
          // The action is chosen separately from the label. An unknown outcome takes priority even
          // in shared mode. The shared submit is used only when its callback was supplied;
          // otherwise the action falls back to onSubmitOrder.
          state.submitOutcomeUnknown -> onConfirmUnknownSubmit
          sharedOrderMode && onSubmitShared != null -> onSubmitShared
          else -> onSubmitOrder
        },
        primaryEnabled = state.cart.isNotEmpty() && !state.submitting,
        primaryContainerColor = if (allowCheckout || onOpenGroupBill != null) {
          // Brand colours are applied only when a secondary button will be shown. Otherwise null
          // is passed for both colours.
          brandContainer
        } else {
          null
        },
        primaryOnColor = if (allowCheckout || onOpenGroupBill != null) {
          brandPrimary
        } else {
          null
        },
        // 次按钮：结账，或打开合并账单
        secondaryContent = when {
          // The outer braces are the when branch and the inner braces are the composable lambda
          // handed to PrimaryActionBar. Checkout wins over the group bill when both are available.
          allowCheckout -> { { CartPaneCheckout(state, onCheckout) } }
          onOpenGroupBill != null -> { { CartPaneGroupBill(onOpenGroupBill) } }
          else -> null
        },
      )
    }
  }

  // 备注弹窗
  val editingLine = remarkLineId?.let { id -> state.cart.firstOrNull { it.lineId == id } }
  // The line is looked up by id in the current cart. If the cart no longer holds that id, the
  // lookup gives null and no dialog is shown, although remarkLineId keeps its value.
  if (editingLine != null) {
    // Confirm sends the remark for that line id and then closes the dialog. Dismiss closes it
    // without calling onSetRemark.
    RemarkDialog(
      line = editingLine,
      onConfirm = { remark ->
        onSetRemark(editingLine.lineId, remark)
        remarkLineId = null
      },
      onDismiss = { remarkLineId = null },
    )
  }
}

/** 单据滚动区：上半「已下单明细」（只读展示）+ 下半「未下单暂存明细」（加减/备注）。 */
@Composable
private fun CartLines(
  state: CashierUiState,
  modifier: Modifier,
  editable: Boolean,
  onIncrement: (String) -> Unit,
  onDecrement: (String) -> Unit,
  onEditRemark: (String) -> Unit,
) {
  // 拍平为单个 LazyColumn（避免嵌套滚动），用 key 稳定列表身份
  val submitted = state.order?.lines ?: emptyList()
  // Both sections share one LazyColumn. Rows are keyed with "order:" and "cart:" prefixes so a
  // submitted line and a cart line with the same id never clash, and headers use fixed string
  // keys.
  LazyColumn(
    modifier = modifier,
    contentPadding = PaddingValues(vertical = 4.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // 拉单加载中且尚无已下单明细：显示加载提示
    if (state.orderLoading && submitted.isEmpty()) {
      // The spinner shows only while loading with no submitted lines yet. A reload over lines
      // already on screen keeps those lines visible instead.
      item(key = "order-loading") {
        Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
          horizontalArrangement = Arrangement.Center,
        ) {
          AppSpinner(progressSize = 15, text = "正在加载订单…")
        }
      }
    }

    // 上半：已下单明细
    if (submitted.isNotEmpty()) {
      item(key = "submitted-header") {
        // The header counts quantities, not rows. Lines with quantities 2 and 3 give 5 items.
        SectionHeader("已下单（${submitted.sumOf { it.quantity }} 件）")
      }
      items(submitted, key = { "order:${it.id}" }) { line ->
        SubmittedLine(line)
      }
    }

    // 下半：未下单暂存明细
    if (state.cart.isNotEmpty()) {
      item(key = "local-header") {
        // The wording depends on whether any submitted lines exist. It says cart when there are
        // none and pending-unsubmitted otherwise. The count comes from state.cartCount rather than
        // a sum here.
        SectionHeader(if (state.order?.lines.isNullOrEmpty()) "购物车（${state.cartCount} 件）" else "未下单暂存（${state.cartCount} 件）")
      }
      items(state.cart, key = { "cart:${it.lineId}" }) { line ->
        LocalLine(
          line = line,
          editable = editable,
          onIncrement = { onIncrement(line.lineId) },
          onDecrement = { onDecrement(line.lineId) },
          onEditRemark = { onEditRemark(line.lineId) },
        )
      }
    }

    // 订单已不存在时的提示，菜单可继续下单
    if (state.showEmptyOrderHint) {
      // The empty-order hint is appended after both sections and depends only on
      // showEmptyOrderHint, so it can appear below cart lines.
      item(key = "empty") {
        EmptyState(
          title = "订单已不存在，请返回桌台页重试",
          hint = "可继续下单",
        )
      }
    }
  }
}

/** 分节头（labelLarge + inkSecondary） */
@Composable
private fun SectionHeader(text: String) {
  // Extra top padding separates each section from the rows above it.
  Text(
    text = text,
    style = MaterialTheme.typography.labelLarge,
    color = inkSecondary,
    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
  )
}

/** 已下单明细行（只读：菜名 × 数量 + 口味 + 备注 + 单价 × 数量 + 小计） */
@Composable
private fun SubmittedLine(line: OrderLineUi) {
  // Submitted rows are read-only. They have no stepper and no click handler, and the remark is
  // capped at two lines.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 4.dp),
  ) {
    Text(
      text = "${line.name} ×${line.quantity}",
      style = MaterialTheme.typography.bodyMedium,
      color = inkPrimary,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // 口味
    if (line.flavorText.isNotBlank()) {
      Text(
        text = "口味：${line.flavorText}",
        style = MaterialTheme.typography.labelSmall,
        color = brandPrimary,
      )
    }
    if (line.remark.isNotBlank()) {
      Text(
        text = "备注：${line.remark}",
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "${Money.format(line.unitPriceCents)} × ${line.quantity}",
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
      )
      Spacer(Modifier.weight(1f))
      // The subtotal is computed here in cents as unit price times quantity. For example, 1250 × 3
      // gives Money.format(3750).
      Text(
        text = Money.format(line.unitPriceCents * line.quantity),
        style = MaterialTheme.typography.bodyMedium,
        color = inkPrimary,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}

/** 未下单暂存行（可编辑：菜名 + 加减 + 金额 + 备注入口） */
@Composable
private fun LocalLine(
  line: CartLine,
  editable: Boolean,
  onIncrement: () -> Unit,
  onDecrement: () -> Unit,
  onEditRemark: () -> Unit,
) {
  // 套餐子行：缩进只读展示，无加减与备注
  if (line.isDealChild) {
    // A deal child row is indented 20dp under its parent and shows only name, quantity and unit
    // price.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, top = 1.dp, bottom = 1.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "└ ${line.name}",
        style = MaterialTheme.typography.bodySmall,
        color = inkSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      Text(
        text = "×${line.quantity}",
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
      )
      Spacer(Modifier.width(8.dp))
      // Unlike the normal row, the price shown is the unit price and is not multiplied by
      // quantity.
      Text(
        text = Money.format(line.unitPriceCents),
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
      )
    }
    // Returning here skips the stepper and the remark entry, so deal children cannot be changed
    // from this pane.
    return
  }
  // In a normal cart row, the remark text opens the dialog through onEditRemark. It reads "加备注"
  // when blank and shows the remark plus "· 改" otherwise. Both the remark entry and the stepper
  // follow editable, so they freeze during submission.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // 左：菜名 + 金额 + 备注
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = line.name,
        style = MaterialTheme.typography.bodyMedium,
        color = inkPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // 口味
      if (line.flavorText.isNotBlank()) {
        Text(
          text = "口味：${line.flavorText}",
          style = MaterialTheme.typography.labelSmall,
          color = brandPrimary,
        )
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "${Money.format(line.unitPriceCents)} × ${line.quantity}",
          style = MaterialTheme.typography.labelSmall,
          color = inkSecondary,
        )
        Spacer(Modifier.weight(1f))
        // This is the same cents subtotal as in SubmittedLine: unit price times quantity,
        // formatted by Money.format.
        Text(
          text = Money.format(line.unitPriceCents * line.quantity),
          style = MaterialTheme.typography.bodyMedium,
          color = inkPrimary,
          fontWeight = FontWeight.Medium,
        )
      }
      // 备注入口：点击打开备注弹窗
      Text(
        text = if (line.remark.isBlank()) "加备注" else "${line.remark} · 改",
        style = MaterialTheme.typography.labelSmall,
        color = if (line.remark.isBlank()) inkSecondary else brandPrimary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.clickable(enabled = editable, onClick = onEditRemark),
      )
    }
    // 右：加减
    QuantityStepper(
      quantity = line.quantity,
      onPlus = onIncrement,
      onMinus = onDecrement,
      enabled = editable,
    )
  }
}

/** 备注弹窗：单行文本框，最多 200 字 */
@Composable
private fun RemarkDialog(
  line: CartLine,
  onConfirm: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // The draft is keyed on lineId. Opening the dialog for a different line starts from that line's
  // saved remark, while recompositions for the same line keep the text typed so far.
  var draft by remember(line.lineId) { mutableStateOf(line.remark) }
  // Any edit that would make the text longer than 200 characters is rejected whole rather than cut
  // down, so an oversized paste leaves the draft unchanged. Confirm passes the draft as typed, and
  // the dialog's dismiss request and the cancel button both call onDismiss.
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("备注 · ${line.name}") },
    text = {
      OutlinedTextField(
        value = draft,
        onValueChange = { if (it.length <= 200) draft = it },
        label = { Text("备注（选填）") },
        placeholder = { Text("如：不要辣 / 少盐") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
      )
    },
    confirmButton = {
      TextButton(onClick = { onConfirm(draft) }) { Text("确定") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("取消") }
    },
  )
}

/** 次按钮：结账；有单、未付清且非宴会单时可点（state.canCheckout）。 */
@Composable
private fun CartPaneCheckout(state: CashierUiState, onCheckout: () -> Unit) {
  Button(
    onClick = onCheckout,
    modifier = Modifier.height(48.dp),
    enabled = state.canCheckout,
  ) {
    Text("结账")
  }
}

/** 次按钮：打开联台合并账单。 */
@Composable
private fun CartPaneGroupBill(onOpenGroupBill: () -> Unit) {
  Button(
    onClick = onOpenGroupBill,
    modifier = Modifier.height(48.dp),
  ) {
    Text("合并账单")
  }
}

/** 小号转圈 + 提示文案（progressSize 为圈的 dp 大小）。 */
@Composable
private fun AppSpinner(progressSize: Int, text: String) {
  CircularProgressIndicator(modifier = Modifier.size(progressSize.dp), strokeWidth = 2.dp)
  Spacer(Modifier.width(8.dp))
  Text(text = text, style = MaterialTheme.typography.bodySmall, color = inkSecondary)
}
