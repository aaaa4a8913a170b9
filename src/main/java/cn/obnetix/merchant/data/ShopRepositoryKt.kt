/*
 * Maps TenantInfoDto into ShopInfo field by field and adds a helper that turns blank strings into
 * "未设置".
 */
@file:JvmName("ShopRepositoryKt")

package cn.obnetix.merchant.data

/**
 * Values are copied as they are; defaults apply only in ShopInfo's getters.
 */
fun TenantInfoDto.toShopInfo() = ShopInfo(
    shopName = shopName,
    contactPhone = contactPhone,
    address = address,
    openTime = openTime,
    closeTime = closeTime,
    businessDayCutoff = businessDayCutoff,
    isOpen = isOpen,
    teaFeeEnabled = teaFeeEnabled,
    teaFeeCents = teaFeeCents,
)

/** 空时显示默认占位 */
fun String.orNotSet(): String = if (isBlank()) ShopInfo.NOT_SET else this
