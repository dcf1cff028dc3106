/*
 * The two dashboard grid layouts, SINGLE and DUAL.
 */
package com.velsavan.popscoreup.ui

enum class DashboardGridLayout { SINGLE, DUAL }
