@file:JvmName("ProfileRepositoryKt")

package cn.obnetix.merchant.data

/** 资料映射为个人模型；[Profile.nickname] 取 [name]，账号与店名留默认，由调用方补。 */
fun UserProfileDto.toProfile() = Profile(
    nickname = name,
    avatarUrl = avatarUrl,
    role = role,
    tenantId = tenantId,
)
