package com.pelrolin.cerca.ui

/**
 * Converts a dp value using theme.dp bound to this activity.
 */
private class StyleCalmaDp(
    private val theme: CalmaTheme,
    private val activity: ChatActivity
) : (Int) -> Int {
    override fun invoke(v: Int): Int = theme.dp(activity, v)
}
