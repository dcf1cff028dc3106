@file:JvmName("DetailPageParserKt")

package com.velsavan.popscoreup.engine.parsers

/**
 * Plain alias for add, letting list-building code read as append.
 */
internal fun <E> MutableList<E>.append(value: E) { add(value) }
