/*
 * Maps a string to the same text prefixed by a middle dot and space.
 */
package com.pelrolin.cerca.ui

private object BulletPrefix : (String) -> CharSequence {
    override fun invoke(i: String) = "· $i"
}
