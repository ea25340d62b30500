package com.pelrolin.cerca.ui

import androidx.annotation.DrawableRes

/** Ítem del selector de iconos. */
data class IconPickerItem(
    val key: String?,
    val label: String,
    @DrawableRes val drawableRes: Int,
    val searchText: String,
)
