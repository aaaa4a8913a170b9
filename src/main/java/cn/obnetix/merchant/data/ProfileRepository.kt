/*
 * Combines several calls on MerchantRepository into one Profile for the caller. Each call runs
 * only after the one before it returns Ok, so the calls are sequential and a failure stops the
 * chain.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 个人资料。资料读 [MerchantRepository.userProfile]，账号取我的信息（[MerchantRepository.me]）的 `username`，
 * 店名取 [MerchantRepository.tenantInfo]；任一步失败即原样返回该失败。
 * 改名写昵称与头像（[MerchantRepository.updateProfile]），再重读资料，账号取改名返回的 `username`。
 */
class ProfileRepository(private val merchant: MerchantRepository) {

    /**
     * The when covers every ApiResult case with no else branch, so a new ApiResult case stops this
     * compiling until it is handled here. Each failing step's result is returned as
     * ApiResult<Profile>.
     */
    suspend fun load(): ApiResult<Profile> = when (val p = merchant.userProfile()) {
        is ApiResult.Ok -> when (val me = merchant.me()) {
            is ApiResult.Ok -> when (val t = merchant.tenantInfo()) {
                is ApiResult.Ok -> ApiResult.Ok(p.value.toProfile().copy(account = me.value.username, shopName = t.value.shopName))
                is ApiResult.ApiError -> t
                is ApiResult.Network -> t
                is ApiResult.Parse -> t
            }
            is ApiResult.ApiError -> me
            is ApiResult.Network -> me
            is ApiResult.Parse -> me
        }
        is ApiResult.ApiError -> p
        is ApiResult.Network -> p
        is ApiResult.Parse -> p
    }

    /**
     * shopName keeps the default from toProfile, because tenantInfo is not called here. Callers
     * that need the shop name must keep the earlier value or call load again.
     */
    suspend fun saveName(name: String, avatarUrl: String): ApiResult<Profile> =
        when (val w = merchant.updateProfile(UpdateProfileBody(name, avatarUrl))) {
            is ApiResult.Ok -> when (val re = merchant.userProfile()) {
                is ApiResult.Ok -> ApiResult.Ok(re.value.toProfile().copy(account = w.value.username))
                is ApiResult.ApiError -> re
                is ApiResult.Network -> re
                is ApiResult.Parse -> re
            }
            is ApiResult.ApiError -> w
            is ApiResult.Network -> w
            is ApiResult.Parse -> w
        }

    /**
     * Forwards newPassword unchanged and checks nothing locally.
     */
    suspend fun changePassword(newPassword: String): ApiResult<Unit> =
        merchant.changePassword(newPassword)
}
