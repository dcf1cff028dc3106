/*
 * Holds a player's profile summary decoded from JSON by kotlinx.serialization, with each
 * snake_case key mapped to a Kotlin property.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a JSON object that lacks any of these keys
 * still decodes and the missing fields stay null. lastPlayedAt is kept as a raw string, not parsed
 * into a time.
 */
@Serializable
data class PlayerProfileSummary(
    @SerialName("player_name") val playerName: String? = null,
    @SerialName("p_friend_id") val pFriendId: String? = null,
    @SerialName("character_name") val characterName: String? = null,
    @SerialName("character_image_url") val characterImageUrl: String? = null,
    @SerialName("pass_image_url") val passImageUrl: String? = null,
    @SerialName("popn_class_value") val popnClassValue: Double? = null,
    @SerialName("popn_class_image_url") val popnClassImageUrl: String? = null,
    @SerialName("extra_lamp_image_url") val extraLampImageUrl: String? = null,
    @SerialName("mode_plays") val modePlays: ProfileModePlays? = null,
    @SerialName("settings") val settings: List<ProfileSetting>? = null,
    @SerialName("last_played_at") val lastPlayedAt: String? = null,
)
