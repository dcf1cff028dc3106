/*
 * The two card densities for the dashboard, regular and compact.
 */
package com.velsavan.popscoreup.ui

enum class DashboardCardDensity {
    REGULAR,
    COMPACT
}
