/*
 * Holds one suggestion entry as an integer id, a label and a value.
 */
package com.dormevel.discounts.model

data class SuggestionData(val id:Int, val label:String, val value:String)
