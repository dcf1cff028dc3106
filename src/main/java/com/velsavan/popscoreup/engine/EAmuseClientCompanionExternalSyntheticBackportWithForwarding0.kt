/*
 * Declares an empty class with no members in this package.
 */
package com.velsavan.popscoreup.engine

class EAmuseClientCompanionExternalSyntheticBackportWithForwarding0
