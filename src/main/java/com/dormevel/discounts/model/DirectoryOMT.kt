/*
 * Immutable data holder pairing page, size and total values with PointOMT discounts.
 */
package com.dormevel.discounts.model

data class DirectoryOMT (
        val page: String,
        val size: Int,
        val total:Int,
        val discounts:List<PointOMT>
)
