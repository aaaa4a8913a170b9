/*
 * Closes a started banquet event none of whose tables ordered anything (close-empty). On success it
 * posts a notice, clears the selection and reloads the screen through load; on failure only the
 * notice changes.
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

suspend fun closeEmptyEventAction(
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
    val r = repository.closeEmpty(cur.id)
    if (r is ApiResult.Ok) {
        notice.value = "空宴会已关闭"
        selected.value = null
        load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
    } else notice.value = ErrorMapper.messageOf(r)
}
