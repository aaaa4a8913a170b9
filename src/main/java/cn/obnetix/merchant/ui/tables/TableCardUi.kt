/*
 * Holds the display texts and status tone for one table card; the three trailing texts default to
 * empty.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.common.tableStatusTone
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusPendingFg

data class TableCardUi(
    val title: String,
    val tone: StatusTone,
    val statusText: String,
    val amountText: String,
    val durationText: String,
    val tempTagText: String = "",
    val peopleText: String = "",
    val groupTagText: String = "",
)

/*
 * Turns table, table-group and banquet-event data into display strings and draws each as a Compose
 * card on the tables screen. A table's data goes through TableUi.toCardUi into a TableCardUi of
 * preformatted strings, where an empty string means "hide this element". TableCard reads that
 * result plus a few raw TableUi fields to build its layout. Groups take a similar path: groupCards
 * finds each group's primary table for a fallback amount, TableGroupDto.toCardUi builds
 * TableGroupCardUi, and TableGroupCard draws it. banquetTagColor gives the table corner tag and
 * BanquetEventCard the same color pair for the same index, and every user action leaves through
 * the passed callbacks.
 */

/** 没填台位号时用这个兜底名称，避免卡片标题变成空白。 */
const val UNNAMED_TABLE_TITLE = "未命名桌台"

/** 台位卡片展示状态从 UI 台位模型归一而来。 */
fun TableUi.toCardUi(
  groupEnabled: Boolean = false,
): TableCardUi {
  // PendingCheckout and Overtime reuse the same "dining" code as InUse and differ only in which
  // flag is set: the second argument for PendingCheckout, the third for Overtime.
  val tone =
    when (status) {
      TableStatus.Idle -> tableStatusTone("free", false, false)
      TableStatus.InUse -> tableStatusTone("dining", false, false)
      TableStatus.PendingCheckout -> tableStatusTone("dining", true, false)
      TableStatus.Overtime -> tableStatusTone("dining", false, true)
    }
  // The amount needs both a non-idle status and an order id, so an idle table with a leftover
  // order id shows no amount. A zero currentAmountCents on an occupied table is still formatted,
  // not hidden.
  val hasOrderAmount = status != TableStatus.Idle && currentOrderId != null
  val normalizedNumber = number.trim()
  // Trimming first means a number made only of spaces also falls back to UNNAMED_TABLE_TITLE.
  val displayNumber = normalizedNumber.ifBlank { UNNAMED_TABLE_TITLE }
  val amountText = if (hasOrderAmount) Money.format(currentAmountCents) else ""
  // Duration is hidden for idle tables even when diningMinutes is set; diningMinutes 45 on an
  // occupied table gives "45 分钟".
  val durationText = if (status != TableStatus.Idle && diningMinutes != null) "$diningMinutes 分钟" else ""
  val tempText = if (isTemporary) "拼桌" else ""
  // A positive guest count wins, otherwise capacity is used: guestCount 0 and capacity 6 give "6
  // 人". If both are zero or negative, peopleText stays empty.
  val people = if (guestCount > 0) guestCount else capacity
  // The group tag needs both the caller's groupEnabled and a non-null groupId, so membership stays
  // hidden while grouping is switched off.
  return TableCardUi(
    title = displayNumber,
    tone = tone,
    statusText = status.label,
    amountText = amountText,
    durationText = durationText,
    tempTagText = tempText,
    peopleText = if (people > 0) "$people 人" else "",
    groupTagText = if (groupEnabled && groupId != null) "联台" else "",
  )
}

/** 联台卡片：标题、主桌、成员桌号与金额。 */
fun TableGroupDto.toCardUi(fallbackAmountCents: Long = 0L): TableGroupCardUi {
  // The primary table is found by id among the members; if the id matches none, primaryNumber is
  // empty and primaryText is left blank.
  val primary = tables.firstOrNull { it.id == primaryTableId }
  val primaryNumber = primary?.tableNumber.orEmpty()
  // The member list also includes the primary table and skips blank numbers, so numbers "A1", ""
  // and "A3" give "A1、A3".
  val otherNumbers = tables.mapNotNull { it.tableNumber.takeIf(String::isNotBlank) }
  // The first positive value wins: the group's own total, then the caller's fallback, then the
  // order's payAmountCents, then 0. For example, totalCents 0 and fallback 12800 give 12800
  // whatever the order holds.
  val amountCents =
    when {
      totalCents > 0L -> totalCents
      fallbackAmountCents > 0L -> fallbackAmountCents
      else -> order?.payAmountCents ?: 0L
    }
  // Adding a table stays allowed while there are fewer than 10 member tables. Dissolving is
  // allowed only when itemCount is exactly 0; cancelling the whole group (its orders too) always.
  return TableGroupCardUi(
    groupId = id,
    primaryTableId = primaryTableId,
    title = "联台 ${tables.size} 桌",
    primaryText = if (primaryNumber.isNotBlank()) "主桌 $primaryNumber" else "",
    memberText = otherNumbers.joinToString("、"),
    amountText = if (amountCents > 0L) Money.format(amountCents) else "",
    canAddTable = tables.size < MAX_GROUP_TABLES,
    canCancelGroup = true,
    canDissolve = itemCount == 0,
  )
}

/** 主台当前金额作为联台卡片的兜底金额。 */
fun groupCards(
  groups: List<TableGroupDto>,
  tables: List<TableUi>,
): List<TableGroupCardUi> =
  groups.map { group ->
    val primaryAmount = tables.firstOrNull { it.id == group.primaryTableId }?.currentAmountCents ?: 0L
    // When the primary table is not in the given list, 0 is passed, and toCardUi falls through to
    // the order's amount.
    group.toCardUi(primaryAmount)
  }


/**
 * Selection is shown twice: as a 2dp brand border and, in selection mode, as a checkbox in place
 * of the transfer button.
 */
@Composable
fun TableCard(
  table: TableUi,
  selected: Boolean,
  onClick: () -> Unit,
  onOpenTransfer: () -> Unit,
  modifier: Modifier = Modifier,
  selectionMode: Boolean = false,
  selectable: Boolean = true,
  groupEnabled: Boolean = false,
) {
  val card = table.toCardUi(groupEnabled)
  val shape = MaterialTheme.shapes.large
  // The corner tag joins, in this order, the banquet hall name, the group tag, the temporary tag
  // and the lock label with " | ". A hall name longer than five characters is cut to five plus
  // "…", so "Grand Ballroom" on a locked table gives "Grand… | 已锁台".
  val tagParts =
    buildList {
      val banquet = table.banquetHallName
      if (banquet.isNotEmpty()) add(if (banquet.length > 5) banquet.take(5) + "…" else banquet)
      if (card.groupTagText.isNotEmpty()) add(card.groupTagText)
      if (card.tempTagText.isNotEmpty()) add(card.tempTagText)
      if (table.isLocked) add("已锁台")
    }
  val cornerTagText = tagParts.joinToString(" | ")
  val banquetColors = if (table.banquetHallName.isNotEmpty()) banquetTagColor(table.banquetEventColor) else null
  // The background comes from the banquet palette when a hall name exists. Otherwise it is
  // brandPrimary when a group or temporary tag shows, and the fixed color is left for a lock-only
  // tag. The foreground is white unless the banquet pair applies.
  val cornerTagBg =
    banquetColors?.first
      ?: when {
        card.groupTagText.isNotEmpty() || card.tempTagText.isNotEmpty() -> brandPrimary
        else -> Color(0xFF9E9E9E)
      }
  val cornerTagFg = banquetColors?.second ?: Color.White
  // The border and its padding are always reserved and only turn transparent when unselected, so
  // selecting a card does not shift its content.
  Box(
    modifier =
      modifier
        .border(2.dp, if (selected) brandPrimary else Color.Transparent, shape)
        .padding(2.dp),
  ) {
    // In selection mode, long press is switched off by passing null; the dimmed, unselectable card
    // still forwards plain clicks to onClick.
    AppCard(
      modifier =
        Modifier
          .alpha(if (selectionMode && !selectable) 0.45f else 1f)
          .combinedClickable(
            onLongClick = if (selectionMode) null else onOpenTransfer,
            onClick = onClick,
          ),
      content = {
        Box(modifier = Modifier.fillMaxWidth()) {
          // The 72dp end padding keeps the title and trailing icon clear of the corner tag, which
          // is drawn over the top-end corner.
          Column(
            modifier =
              Modifier
                .fillMaxWidth()
                .padding(end = if (cornerTagText.isNotEmpty()) 72.dp else 0.dp),
          ) {
            // 名称后面贴状态，一眼看出来
            Row(
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = Alignment.Top,
            ) {
              Column(modifier = Modifier.weight(1f)) {
                Text(
                  text = card.title,
                  color = inkPrimary,
                  fontSize = 28.sp,
                  fontWeight = FontWeight.Bold,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                  // The extra dot appears only for the PENDING_PAY tone, which marks it apart from
                  // other tones sharing the pill.
                  if (card.tone == StatusTone.PENDING_PAY) {
                    Box(
                      modifier =
                        Modifier
                          .size(8.dp)
                          .background(statusPendingFg, CircleShape),
                    )
                  }
                  StatusPill(text = card.statusText, tone = card.tone)
                  if (card.peopleText.isNotEmpty()) {
                    Text(
                      text = card.peopleText,
                      color = inkSecondary,
                      maxLines = 1,
                      style = MaterialTheme.typography.bodySmall,
                    )
                  }
                }
              }
              // onCheckedChange is null, so the checkbox only displays state; toggling goes
              // through the card's onClick.
              if (selectionMode) {
                Checkbox(checked = selected, onCheckedChange = null, enabled = selectable)
              } else {
                IconButton(onClick = onOpenTransfer) {
                  Icon(Icons.Filled.MoreVert, contentDescription = "转台", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
              }
            }

            // 金额和用餐时长一直占据同一行
            Row(
              modifier = Modifier.fillMaxWidth().height(24.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              if (card.amountText.isNotEmpty()) {
                Text(
                  text = card.amountText,
                  color = brandPrimary,
                  fontWeight = FontWeight.SemiBold,
                  maxLines = 1,
                  style = MaterialTheme.typography.titleMedium,
                )
              }
              // The weighted spacer pushes the duration to the right edge even when the amount is
              // hidden.
              Spacer(modifier = Modifier.weight(1f))
              if (card.durationText.isNotEmpty()) {
                Text(
                  text = card.durationText,
                  color = inkSecondary,
                  maxLines = 1,
                  style = MaterialTheme.typography.bodySmall,
                )
              }
            }
          }

          // The offset pushes the tag 16dp past the top-end corner. The width cap with ellipsis
          // keeps a long tag on one line, and clipping before background makes the rounded shape
          // apply to the fill.
          if (cornerTagText.isNotEmpty()) {
            Text(
              text = cornerTagText,
              modifier =
                Modifier
                  .align(Alignment.TopEnd)
                  .offset(x = 16.dp, y = (-16).dp)
                  .widthIn(max = 160.dp)
                  .clip(RoundedCornerShape(topEnd = 16.dp, bottomStart = 12.dp))
                  .background(cornerTagBg)
                  .padding(horizontal = 8.dp, vertical = 4.dp),
              color = cornerTagFg,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
              style = MaterialTheme.typography.labelSmall,
            )
          }
        }
      },
    )
  }
}

/**
 * The title and primary-table line sit on the left, with the amount and the actions button at the
 * right. The member list runs on its own line below and is cut with an ellipsis.
 */
@Composable
fun TableGroupCard(
  card: TableGroupCardUi,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  onOpenActions: () -> Unit = {},
) {
  AppCard(
    modifier = modifier,
    onClick = onClick,
    content = {
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
          Text(
            card.title,
            color = inkPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
          )
          // The spacer is added only together with the primary line, so a card without it leaves
          // no gap.
          if (card.primaryText.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(
              card.primaryText,
              color = inkSecondary,
              maxLines = 1,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        if (card.amountText.isNotEmpty()) {
          Text(
            card.amountText,
            color = brandPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
          )
        }
        IconButton(onClick = onOpenActions) {
          Icon(
            Icons.Filled.MoreVert,
            contentDescription = "联台操作",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      if (card.memberText.isNotEmpty()) {
        Text(
          card.memberText,
          color = inkSecondary,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    },
  )
}

/** 宴会标签的色对（背景, 前景），索引取模落到色板内。 */
private fun banquetTagColor(colorIndex: Int): Pair<Color, Color> {
  // Twelve background and foreground pairs, with the first taken from the theme colors.
  val palette =
    listOf(
      brandContainer to brandPrimary,
      Color(0xFFE3F2FD) to Color(0xFF1565C0),
      Color(0xFFE8F5E9) to Color(0xFF2E7D32),
      Color(0xFFF3E5F5) to Color(0xFF6A1B9A),
      Color(0xFFFFEBEE) to Color(0xFFC62828),
      Color(0xFFFFF3E0) to Color(0xFFEF6C00),
      Color(0xFFE0F7FA) to Color(0xFF00838F),
      Color(0xFFFFF8E1) to Color(0xFF8D6E63),
      Color(0xFFEDE7F6) to Color(0xFF4527A0),
      Color(0xFFE0F2F1) to Color(0xFF00695C),
      Color(0xFFFCE4EC) to Color(0xFFAD1457),
      Color(0xFFF1F8E9) to Color(0xFF558B2F),
    )
  // mod, unlike %, never returns a negative result, so index -1 picks the last pair and 13 picks
  // the second.
  return palette[colorIndex.mod(palette.size)]
}

/** 宴会卡：标签 + 信息行 + 操作；onClick 点卡片，onFilter 点状态标签，onStart 点待开席的「开席」钮。 */
@Composable
fun BanquetEventCard(
  event: BanquetEventDto,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  onFilter: () -> Unit = {},
  onStart: () -> Unit = {},
) {
  // The info line takes the first ten characters of eventDate, and any mealSession other than
  // "lunch" is shown as the dinner session.
  AppCard(
    modifier = modifier,
    onClick = onClick,
    content = {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // 第一行：名称 + 状态标签。
        Row(verticalAlignment = Alignment.CenterVertically) {
          val ev = event
          // This is the same pair the table corner tag uses for this color index, so an event and
          // its tables match.
          val banquetTag = banquetTagColor(ev.color)
          // Only the status "draft" shows the pending label; every other value shows the
          // in-progress label.
          val isDraft = ev.status == "draft"
          Text(
            text = ev.name,
            modifier = Modifier.weight(1f),
            color = inkPrimary,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
          )
          // 状态标签是小药丸，点击触发筛选
          Text(
            text = if (isDraft) "待开席" else "进行中",
            modifier =
              Modifier
                .clip(RoundedCornerShape(50))
                .background(banquetTag.first)
                .clickable(onClick = onFilter)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = banquetTag.second,
            style = MaterialTheme.typography.labelSmall,
          )
        }

        // 第二行：厅名 · 日期 · 餐段。
        Text(
          text =
            event.hallName + " · " + event.eventDate.take(10) + " · " +
              (if (event.mealSession == "lunch") "午市" else "晚市"),
          color = inkSecondary,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodySmall,
        )

        // 进度 + 待开席时的「开席」钮 + 右侧营收。
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The progress text and the revenue box share equal weight, so the start button, when
          // present, sits between two equal halves.
          Text(
            "${event.activeCount}/${event.tableCount} 桌",
            modifier = Modifier.weight(1f),
            color = inkSecondary,
            style = MaterialTheme.typography.bodySmall,
          )
          // The start button shows only for draft events. Its own clickable calls onStart instead
          // of the card's onClick, just as the status label calls onFilter.
          if (event.status == "draft") {
            Text(
              text = "开席",
              modifier =
                Modifier
                  .clip(RoundedCornerShape(50))
                  .background(brandPrimary)
                  .clickable(onClick = onStart)
                  .padding(horizontal = 12.dp, vertical = 3.dp),
              color = Color.White,
              style = MaterialTheme.typography.labelSmall,
            )
          }
          Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            Text(
              Money.format(event.totalCents),
              color = brandPrimary,
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.titleMedium,
            )
          }
        }
      }
    },
  )
}
