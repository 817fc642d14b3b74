/*
 * Response wrapper pairing a status code with a replaceable list of ResponseData.
 */
package com.dormevel.discounts.model

data class DataModel(val response_code: Int,
                     var response_data: List<ResponseData>
)
