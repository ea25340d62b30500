/*
 * One version's changelog entry, which UpdateChecker.parse builds from each JSON changelog item.
 */
package com.pelrolin.cerca.update

/**
 * date is an empty string when the JSON item has no date.
 */
data class ChangelogEntry(
    val versionCode: Int,
    val versionName: String,
    val date: String,
    val changes: List<String>,
)
