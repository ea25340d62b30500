package com.pelrolin.cerca.ui

/** Drops a leading non-alphanumeric symbol (such as an emoji) up to the first space from a part. */
internal object StripEmojiPart : (String) -> CharSequence {
    override fun invoke(part: String): CharSequence {
        val p = part.trimStart()
        // With no space the symbol stays: "*x" is kept, "* Walk" gives "Walk".
        return if (p.isNotEmpty() && !p[0].isLetterOrDigit()) p.substringAfter(' ') else p
    }
}
