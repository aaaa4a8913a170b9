/*
 * Steps the transfer sheet moves through; TransferSheetUi starts at Actions.
 */
package cn.obnetix.merchant.ui.cashier

enum class TransferStep {
    Actions,
    Move,
    Merge,
    MergeConfirm,
    Cancel,
}
