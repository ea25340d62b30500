/*
 * Formats one byte as two lowercase hex digits, e.g. -1 gives "ff".
 */
package com.pelrolin.cerca.family

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
