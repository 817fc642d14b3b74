/*
 * Names four kinds of legal content as a closed set of values.
 */
package com.dormevel.discounts.model

enum class LegalsType {
    TERMS,
    PRIVACY,
    CARD,
    PARTNER_VISIT,
}
