package com.pelrolin.cerca.ui

import android.content.Context

// dp→px contra CalmaTheme.
internal fun calmaRenderDp(k: CalmaTheme, ctx: Context): (Int) -> Int? = { v -> k.dp(ctx, v) }
