package com.pelrolin.cerca.ui

import android.content.Context

// dp→px contra CalmaTheme.
internal fun calmaSetupDp(k: CalmaTheme, ctx: Context): (Int) -> Int? = { v -> k.dp(ctx, v) }
