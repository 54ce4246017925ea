package org.mozilla.focus.utils

import java.security.MessageDigest

object Shrink {
    /** The hex digest of [input] under the MessageDigest [algorithm], two lowercase digits a byte. */
    @JvmStatic
    fun jtRaltPn(input: String, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
