/*
 * Login response carrying a code, a message and a token; the code defaults to -1 and the strings
 * to empty.
 */
package com.soldemex.quicklink.models.response

data class LoginData(
    val code: Int = -1,
    val msg: String = "",
    var token: String = "",
)
