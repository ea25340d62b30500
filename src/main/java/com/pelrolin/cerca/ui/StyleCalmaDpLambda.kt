/*
 * Applies the theme's dp conversion to an Int using the panel's context.
 */
package com.pelrolin.cerca.ui

internal class StyleCalmaDpLambda(
    private val theme: CalmaTheme,
    private val panel: RoutesDayPanel,
) : (Int) -> Int? {
    override fun invoke(v: Int): Int? =
        theme.dp(panel.ctx, v)
}
