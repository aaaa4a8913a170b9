/*
 * Checks the table-group rules as plain functions: the yuan-to-cents parsing and checkout split in
 * GroupCheckoutMath, which floor tables may join or form a group, and what ordering access a
 * grouped table gets. The table helper builds TableUi rows that differ in one property each.
 * groupOrderAccess receives those rows with a TableGroupDto list, and both the group's status and
 * the feature flag decide whether grouping applies.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.data.GroupTableDto
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.order.GroupCheckoutMath
import cn.obnetix.merchant.ui.order.GroupOrderAccessKind
import cn.obnetix.merchant.ui.order.groupOrderAccess
import cn.obnetix.merchant.ui.order.orderSubmitScope
import cn.obnetix.merchant.ui.tables.addableTablesForGroup
import cn.obnetix.merchant.ui.tables.canCreateGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The table-group rules: the group checkout math, which tables can join a group, primary/member access. */
class TableGroupRulesTest {
    /**
     * By default the table is idle, free, ungrouped, unlocked and not temporary; each argument
     * changes one of these.
     */
    private fun table(id: String, status: TableStatus = TableStatus.Idle, server: String = "free", groupId: String? = null,
                      temporary: Boolean = false, locked: Boolean = false) =
        TableUi(id = id, number = id.uppercase(), capacity = 4, status = status, currentOrderId = null, currentAmountCents = 0,
            activeItemCount = 0, diningMinutes = null, isTemporary = temporary, isLocked = locked, groupId = groupId, serverStatus = server)

    @Test
    fun groupCheckoutMath() {
        // Whitespace is trimmed and 12.345 yuan rounds to 1235 cents; negative or non-numeric
        // input gives 0.
        assertEquals(1235L, GroupCheckoutMath.centsFromYuan(" 12.345 "))
        assertEquals(0L, GroupCheckoutMath.centsFromYuan("-3"))
        assertEquals(0L, GroupCheckoutMath.centsFromYuan("abc"))
        // Concession first, then the deposit, never below zero.
        assertEquals(Triple(8000L, 5000L, 3000L), GroupCheckoutMath.amounts(10000, 2000, 5000, applyDeposit = true))
        // The triple reads as: total after the concession, deposit used, cash due. 10000 − 2000 =
        // 8000, and without the deposit all 8000 is due.
        assertEquals(Triple(8000L, 0L, 8000L), GroupCheckoutMath.amounts(10000, 2000, 5000, applyDeposit = false))
        // A concession of 7000 leaves 3000, so only 3000 of the 5000 deposit is used and nothing
        // is due.
        assertEquals(Triple(3000L, 3000L, 0L), GroupCheckoutMath.amounts(10000, 7000, 5000, applyDeposit = true))
        // A concession above the total clamps all three to zero.
        assertEquals(Triple(0L, 0L, 0L), GroupCheckoutMath.amounts(1000, 2000, 5000, applyDeposit = true))
    }

    @Test
    fun onlyFreeUngroupedTablesJoin() {
        val tables = listOf(
            table("a1"),
            table("a2", TableStatus.InUse, server = "dining"),
            table("a3", groupId = "g-1"),
            table("a4", temporary = true),
            table("a5", locked = true),
        )
        // Only a1 passes: the in-use, already grouped, temporary and locked tables are each left
        // out.
        assertEquals(listOf("a1"), addableTablesForGroup(tables).map { it.id })
        // One table can't form a group; two can.
        assertFalse(canCreateGroup(setOf("a1")))
        assertTrue(canCreateGroup(setOf("a1", "a3")))
    }

    @Test
    fun primaryOrdersForTheGroupAndAMemberOnlyForItsTable() {
        // An open group with a1 as primary; a4 stays outside it.
        val group = TableGroupDto(
            id = "g-1", status = "open", primaryTableId = "a1",
            tables = listOf(GroupTableDto("a1", "A1"), GroupTableDto("a3", "A3")),
        )
        val tables = listOf(table("a1", groupId = "g-1"), table("a3", groupId = "g-1"), table("a4"))
        val primary = groupOrderAccess("a1", tables, listOf(group), groupFeatureEnabled = true)
        val member = groupOrderAccess("a3", tables, listOf(group), groupFeatureEnabled = true)
        assertEquals(GroupOrderAccessKind.Primary, primary.kind)
        assertEquals(GroupOrderAccessKind.Member, member.kind)
        // Only the primary with groupWide submits shared; a member stays on its own table even
        // when groupWide is asked for.
        assertEquals("shared", orderSubmitScope(primary, groupWide = true))
        assertEquals("table", orderSubmitScope(primary, groupWide = false))
        assertEquals("table", orderSubmitScope(member, groupWide = true))
        assertEquals(GroupOrderAccessKind.NotGrouped, groupOrderAccess("a4", tables, listOf(group), true).kind)
        // Without the banquet edition nothing is grouped.
        assertEquals(GroupOrderAccessKind.NotGrouped, groupOrderAccess("a1", tables, listOf(group), false).kind)
        // A group no longer open gives a plain table.
        assertEquals(GroupOrderAccessKind.NotGrouped, groupOrderAccess("a1", tables, listOf(group.copy(status = "closed")), true).kind)
    }
}
