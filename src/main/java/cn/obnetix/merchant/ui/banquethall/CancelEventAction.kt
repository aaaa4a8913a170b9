/*
 * Cancels a banquet event through the repository. On success it posts a notice, clears the
 * selection and hands the screen's shared state lists to load for a refresh. On failure only the
 * notice changes, to the mapped error message.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository

import kotlinx.coroutines.CoroutineScope

suspend fun cancelEventAction(
    repository: BanquetHallRepository,
    cur: BanquetEventDto,
    notice: MutableState<String>,
    selected: MutableState<BanquetEventDto?>,
    scope: CoroutineScope,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
) {
    // This suspends until the repository answers, and any result other than ApiResult.Ok counts as
    // failure.
    val r = repository.cancelEvent(cur.id)
    if (r is ApiResult.Ok) {
        notice.value = "宴会已取消"
        // The cancelled event should no longer be the selected one, so the selection is cleared
        // before the reload starts.
        selected.value = null
        // Reload halls, events, tables and menu after the event is gone
        load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
    } else notice.value = ErrorMapper.messageOf(r)
}
