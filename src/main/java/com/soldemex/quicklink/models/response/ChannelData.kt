/*
 * Response model carrying a status code and message plus connection settings; strings default to
 * empty, both numbers to -1, and every field after msg is mutable.
 */
package com.soldemex.quicklink.models.response

data class ChannelData(
    val code: Int = -1,
    val msg: String = "",
    var countryCode: String = "",
    var privateKey: String = "",
    var publicKey: String = "",
    var address: String = "",
    var ip: String = "",
    var port: Int = -1
)
