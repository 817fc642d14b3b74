/*
 * Plain JUnit tests of Utils, without Robolectric: dropping duplicate offers and sorting them,
 * picking the time-limited ones, and the rules for a valid location or zip code.
 */
package com.dormevel.discounts

import com.dormevel.discounts.model.InnerOffer
import com.dormevel.discounts.model.PointOMT
import com.dormevel.discounts.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {

    /**
     * Builds a PointOMT in which only the id, discount id, distance, end date and more offers
     * vary; every other constructor argument is fixed.
     */
    private fun point(id: String, discountId: Int, distance: Double, endDate: String? = null, moreOffers: List<InnerOffer>? = null) =
            PointOMT("point", id, emptyList(), "title $id", "", null, "merchant", false, null, discountId, null, "",
                    null, null, null, distance, moreOffers, 0, null, endDate, null, null, null)

    @Test
    fun duplicatesByIdOrDiscountIdAreDroppedKeepingTheFirstAndLimitedTimeOffersComeFirstByDistance() {
        val lto5 = point("a", 1, 5.0, "2027-01-01")
        val sameId = point("a", 9, 1.0, "2027-01-01")
        val sameDiscount = point("b", 1, 0.5, "2027-01-01")
        val lto2 = point("c", 2, 2.0, "2027-01-01")
        val ltoOnline = point("d", 3, 0.0, "2027-01-01")
        val near = point("e", 4, 0.3, moreOffers = emptyList())
        val far = point("f", 5, 9.0, moreOffers = emptyList())
        val online = point("g", 6, 0.0)
        // sameId shares id "a" with lto5, and sameDiscount shares discount id 1 with it; lto5
        // comes first in the input, so both of them are dropped. Offers with an end date lead,
        // ordered by distance (2.0, then 5.0). A distance of 0.0 sorts after the others in its
        // group, which puts ltoOnline after lto5 and online after far.
        assertEquals(listOf(lto2, lto5, ltoOnline, near, far, online),
                Utils.filterOutDuplicateOffersAndSort(listOf(far, online, lto5, sameId, sameDiscount, near, ltoOnline, lto2)))
    }

    @Test
    fun theTimeLimitedFilterKeepsOnlyOffersWithAnEndDate() {
        val lto3 = point("a", 1, 3.0, "2027-01-01")
        val lto1 = point("b", 2, 1.0, "2027-02-01")
        val emptyEnd = point("c", 3, 0.5, "")
        val plain = point("d", 4, 0.2, moreOffers = emptyList())
        val duplicateOfPlain = point("e", 4, 0.1, "2027-03-01")
        // duplicateOfPlain is dropped although it has an end date, because plain, with the same
        // discount id, comes earlier in the input. emptyEnd is dropped because an empty end date
        // counts as none.
        assertEquals(listOf(lto1, lto3), Utils.filterTimeLimitedOffers(listOf(lto3, plain, emptyEnd, duplicateOfPlain, lto1)))
    }

    @Test
    fun aLocationIsACityOfThreeOrMoreLettersOrAZipCode() {
        listOf("12345", "12345-6789", "Austin", "New York").forEach { assertTrue(it, Utils.isLocationValid(it)) }
        listOf("", "ab", "12a", "Austin2", "1234", "123456", "12345-678", "12345 6789").forEach { assertFalse(it, Utils.isLocationValid(it)) }
        listOf("12345", "12345-6789").forEach { assertTrue(it, Utils.isZipCode(it)) }
        listOf("1234", "1234a", "123456", "12345-67890", "Austin").forEach { assertFalse(it, Utils.isZipCode(it)) }
    }
}
