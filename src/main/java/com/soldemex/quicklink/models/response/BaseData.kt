/*
 * Response model holding a status code and message; code defaults to -1, msg to an empty string.
 */
package com.soldemex.quicklink.models.response

data class BaseData(
    val code: Int = -1,
    val msg: String = ""
)
