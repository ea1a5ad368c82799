/*
 * Response with a status code, a message and a location list; the code defaults to -1.
 */
package com.soldemex.quicklink.models.response

data class LocationData(
    val code: Int = -1,
    val msg: String = "",
    var data: List<LocationItem> = listOf()
)
