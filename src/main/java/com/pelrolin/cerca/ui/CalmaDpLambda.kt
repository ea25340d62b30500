/*
 * Wraps CalmaTheme.dp with a fixed context as an Int-to-Int function.
 */
package com.pelrolin.cerca.ui

import android.content.Context

internal class CalmaDpLambda(private val k: CalmaTheme, private val ctx: Context) : (Int) -> Int {
    override fun invoke(v: Int): Int = k.dp(ctx, v)
}
