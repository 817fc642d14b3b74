/*
 * Models one home offer by id, image URL, merchant and title, and maps it onto PointOMT.
 */
package com.dormevel.discounts.model

data class HomeOffer(
    val offerId: String,
    val imageURL: String,
    val merchant: String,
    val title: String,
) {

    /**
     * Always returns a new PointOMT built from positional arguments: the kind string "discount",
     * the id, title, merchant and the image URL with its fixed offer-image prefix removed, which
     * leaves only the trailing path. Every other argument is a fixed null, empty, zero or -1
     * value.
     */
    fun toPoint(): PointOMT? {
        return PointOMT(
            "discount",
            offerId,
            emptyList(),
            title,
            imageURL.replace("https://offers.example/offer_images/", ""),
            null,
            merchant,
            false,
            null,
            -1,
            null,
            "",
            null,
            null,
            null,
            0.0,
            null,
            0,
            null,
            null,
            null,
            null,
            null,
            "",
            "",
            -1,
            "",
            "",
            -1,
            -1,
            -1,
            "",
            "",
            "",
            "",
            "",
            ""
        )
    }
}
