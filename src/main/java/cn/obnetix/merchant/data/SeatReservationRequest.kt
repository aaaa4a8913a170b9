package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 桌台 reserve */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SeatReservationRequest(
    @EncodeDefault @SerialName("bring_dishes") val bringDishes: Boolean = false,
)
