/*
 * Holds a PointOMT list with page, size and total; center coordinates, radius and status may be
 * null.
 */
package com.dormevel.discounts.model

data class ModelOMT (
    val page: String,
    val size: Int,
    val total: Int,
    val center_lat: Double?,
    val center_lon: Double?,
    val radius: Double?,
    val points: List<PointOMT>,
    val status: String?
)
