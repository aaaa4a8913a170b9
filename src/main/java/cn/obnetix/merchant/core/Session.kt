/*
 * Builds a session from login data and derives role checks by exact string match against three
 * role constants.
 */
package cn.obnetix.merchant.core

import cn.obnetix.merchant.data.LoginData
import cn.obnetix.merchant.data.UserDto

/** 登录态。 */
data class Session(
    val token: String,
    val userId: String,
    val name: String,
    val role: String,
    val tenantId: String,
) {
    companion object {
        const val ROLE_OWNER = "owner"
        const val ROLE_STAFF = "staff"
        const val ROLE_WAITER = "waiter"

        fun from(data: LoginData): Session = of(data.token, data.user)

        /**
         * A missing tenantId becomes an empty string.
         */
        fun of(token: String, user: UserDto): Session =
            Session(token = token, userId = user.id, name = user.name, role = user.role, tenantId = user.tenantId ?: "")
    }

    /**
     * Any role other than waiter, including unknown roles, may use the cashier.
     */
    val canCashier: Boolean get() = role != ROLE_WAITER

    val isStaff: Boolean get() = role == ROLE_STAFF
    val isOwner: Boolean get() = role == ROLE_OWNER
}
