/*
 * A serializable icon and value pair; either field is null when absent.
 */
package com.velsavan.popscoreup.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSetting(
    val icon: String? = null,
    val value: String? = null,
)
