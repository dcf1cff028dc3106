/*
 * One distribution bucket with an id, a display label and a count.
 */
package com.velsavan.popscoreup.model

data class DistributionBucket(
    val id: String,
    val label: String,
    val count: Int,
)
