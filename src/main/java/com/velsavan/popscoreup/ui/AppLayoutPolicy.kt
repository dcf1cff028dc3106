/*
 * Uses the navigation rail at widths of 600 dp or more.
 */
package com.velsavan.popscoreup.ui

const val WIDE_NAVIGATION_MIN_WIDTH_DP = 600

fun usesNavigationRail(widthDp: Int): Boolean = widthDp >= WIDE_NAVIGATION_MIN_WIDTH_DP
