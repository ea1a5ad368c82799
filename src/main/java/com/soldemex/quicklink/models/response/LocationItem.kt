/*
 * A named, coded location holding a list of CountryItem, which is empty by default.
 */
package com.soldemex.quicklink.models.response

data class LocationItem(
    val name: String = "",
    val code: String = "",
    var countries: List<CountryItem> = listOf()
)
