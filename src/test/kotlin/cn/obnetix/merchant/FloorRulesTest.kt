/*
 * Checks the cashier floor's rules as plain state objects with no UI. It covers how API errors map
 * to session events and how a table's status comes from server state and its open order. It also
 * covers how the filter pills count and show tables, what the transfer sheet allows, and which
 * tables can take a temporary table. Each test builds TableUi, TableDishUi or CashierUiState
 * values through the two helpers and asserts on their derived properties, so no backend or Compose
 * rule is needed.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.data.TableDishDto
import cn.obnetix.merchant.data.movableSheetDishes
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.TableDishUi
import cn.obnetix.merchant.ui.cashier.TableFilter
import cn.obnetix.merchant.ui.cashier.TableOrderSummary
import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.cashier.TransferSheetUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the floor jobs, as plain functions. */
class FloorRulesTest {
    /**
     * Builds a table whose id and number are both [number], with 4 seats and empty or zero order
     * fields. Only status, area and the temporary flag vary between tests.
     */
    private fun table(number: String, status: TableStatus, area: String = "大厅", temp: Boolean = false) =
        TableUi(number, number, 4, area, status, null, 0, 0, null, isTemporary = temp)

    /**
     * A dish line whose id is also its name, priced at 100 a unit so its total is 100 × quantity;
     * for example, quantity 10 gives 1000.
     */
    private fun dish(id: String, quantity: Int) = TableDishUi(id, "o", id, "份", quantity, 100, 100L * quantity, "", 1)

    @Test
    fun sessionEventsRouteByBusinessCode() {
        // The event follows the business code: 40301 and 40302 map to events even with HTTP 200,
        // while 40300 and 40000 map to none.
        assertEquals(SessionEvent.Unauthorized, SessionEvent.from(ApiResult.ApiError(401, 40100, "")))
        assertEquals(SessionEvent.SeatExpired, SessionEvent.from(ApiResult.ApiError(200, 40301, "")))
        assertEquals(SessionEvent.StoreClosed, SessionEvent.from(ApiResult.ApiError(200, 40302, "")))
        assertNull(SessionEvent.from(ApiResult.ApiError(200, 40300, "")))
        assertNull(SessionEvent.from(ApiResult.ApiError(200, 40000, "")))
    }

    @Test
    fun tableStatusResolvesFromServerStateAndOrder() {
        // The two Overtime cases fix the boundary. An order opened 7,200,001 ms before now is
        // overtime, but one opened exactly 7,200,000 ms before is still in use, so the limit is
        // strictly greater than that span.
        val now = 10_000_000L
        assertEquals(TableStatus.Idle, TableStatus.resolve("free", TableOrderSummary(), now))
        assertEquals(TableStatus.InUse, TableStatus.resolve("dining", null, now))
        assertEquals(TableStatus.PendingCheckout, TableStatus.resolve("dining", TableOrderSummary("settling", 0L), now))
        assertEquals(TableStatus.Overtime, TableStatus.resolve("dining", TableOrderSummary(openedAtMillis = now - 7_200_001), now))
        assertEquals(TableStatus.InUse, TableStatus.resolve("dining", TableOrderSummary(openedAtMillis = now - 7_200_000), now))
    }

    @Test
    fun countsFollowStatusAndAreaButNotSearch() {
        val tables = listOf(
            table("A1", TableStatus.Idle), table("A2", TableStatus.InUse), table("A5", TableStatus.Overtime),
            table("V1", TableStatus.PendingCheckout, "包间"), table("V2", TableStatus.Idle, "包间"),
        )
        // The search "a" does not shrink the counts, which follow TableFilter.entries order: 5
        // tables in all, 2 idle (A1, V2), 2 dining (A2 plus the overtime A5) and 1 pending
        // checkout (V1). visibleTables does apply the search and keeps A1, A2 and A5.
        val all = CashierUiState(tables = tables, search = "a")
        assertEquals(listOf(5, 2, 2, 1), TableFilter.entries.map(all::countOf)) // 超时 counts as 就餐中
        assertEquals(listOf("A1", "A2", "A5"), all.visibleTables.map { it.number })
        // With 包间 chosen, the counts cover only V1 and V2: 2 in all, 1 idle, 0 dining, 1 pending.
        // The Idle filter then leaves V2, while areas still lists both areas.
        val room = CashierUiState(tables = tables, areaFilter = "包间", filter = TableFilter.Idle)
        assertEquals(listOf(2, 1, 0, 1), TableFilter.entries.map(room::countOf))
        assertEquals(listOf("V2"), room.visibleTables.map { it.number })
        assertEquals(listOf("包间", "大厅"), room.areas)
    }

    @Test
    fun transferSheetGatesActionsAndMoveQuantities() {
        // moveQuantities holds a negative entry for b and an entry for an id that is not on the
        // sheet. The asserts show that the negative reads as 0 and the unknown id is not counted,
        // so only a's 2 is selected: one line, quantity 2.
        val sheet = TransferSheetUi("t", "A2", sourceOpen = true, dishes = listOf(dish("a", 10), dish("b", 4)),
            moveQuantities = mapOf("a" to 2, "b" to -1, "gone" to 5))
        assertTrue(sheet.canMove && sheet.canMerge)
        assertFalse(sheet.canCancel) // a table with dishes cannot be cancelled
        assertEquals(0, sheet.moveQuantityOf("b"))
        // The ceiling for a line is its dish quantity, 4 for b.
        assertEquals(4, sheet.maxMoveQuantityOf("b"))
        assertEquals(1, sheet.selectedLineCount)
        assertEquals(2, sheet.selectedQuantity)
        // With no dishes the sheet can only be cancelled, and only while the source table is open
        // and its dishes are not still loading.
        val empty = sheet.copy(dishes = emptyList())
        assertTrue(empty.canCancel)
        assertFalse(empty.canMove || empty.canMerge)
        assertFalse(empty.copy(sourceOpen = false).canCancel)
        assertFalse(empty.copy(dishesLoading = true).canCancel)
        // movableSheetDishes keeps x, which has quantity 1, and drops y, whose quantity is left at
        // its default.
        assertEquals(listOf("x"), movableSheetDishes(listOf(TableDishDto(id = "x", quantity = 1), TableDishDto(id = "y"))).map { it.id })
    }

    @Test
    fun onlyAnOccupiedRealTableTakesATemporaryTable() {
        // Only an occupied table that is not itself temporary may take a temporary table.
        assertTrue(table("A2", TableStatus.InUse).canAddTemp)
        assertFalse(table("A1", TableStatus.Idle).canAddTemp)
        assertFalse(table("A2-1", TableStatus.InUse, temp = true).canAddTemp)
    }
}
