/*
 * Lists the possible results of resolving a table's group-order access.
 */
package cn.obnetix.merchant.ui.order

enum class GroupOrderAccessKind { NotGrouped, Primary, Member, Redirect, Unknown }
