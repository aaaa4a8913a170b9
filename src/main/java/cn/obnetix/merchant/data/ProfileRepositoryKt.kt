@file:JvmName("ProfileRepositoryKt")

package cn.obnetix.merchant.data

/** 资料映射为个人模型；[userCode] 取 [tenantId]，账号与店名留默认，由调用方补。 */
fun UserProfileDto.toProfile() = Profile(
    name = name,
    avatarUrl = avatarUrl,
    role = role,
    userCode = tenantId,
)
