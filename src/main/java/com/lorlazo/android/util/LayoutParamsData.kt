/*
 * Bundles a weight, width, height and text as read-only values.
 */
package com.lorlazo.android.util

/**
 * Not a data class, so equality compares references, not fields.
 */
class LayoutParamsData(
    val weight: Float,
    val width: Int,
    val height: Int,
    val text: String
)
