/*
 * Checks for a newer release through UpdateChecker inside the owner's lifecycleScope and, when one
 * exists, shows a changelog dialog that can lead to a non-cancelable progress dialog fed by
 * UpdateInstaller's progress flow. Control runs from checkAndPrompt to showUpdateDialog to
 * showProgressDialog, which hands off to the permission or failure dialog; the failure dialog's
 * retry re-enters showProgressDialog with the same UpdateInfo. State shared across calls lives
 * outside this object: the badge flag in UpdateBadgeState and the snooze recorded by
 * UpdateChecker. Each dialog method bails out when the activity is finishing or destroyed, because
 * it may run after a coroutine resumes.
 */
package com.pelrolin.cerca.update

import android.app.Activity
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * UI glue between UpdateChecker and the rest of the app. Owns the
 * "is there an update?" check, the AlertDialog with the changelog, and
 * kicks off UpdateInstaller when the user accepts.
 */
object UpdatePrompt {

    /**
     * Fetch the latest release in the background and, if it's newer than
     * the installed build, show the update dialog. No-op if same/older
     * or if the fetch fails.
     *
     * [manual]=true ignores the user's "Más tarde" snooze, shows
     * "ya tienes la última versión" if up-to-date and reports fetch errors.
     *
     * Also updates UpdateBadgeState with whether a newer version exists.
     */
    fun checkAndPrompt(activity: Activity, owner: LifecycleOwner, manual: Boolean = false) {
        // The snooze check runs before anything is launched, so a snoozed automatic check makes no
        // fetch and leaves the badge untouched.
        if (!manual && UpdateChecker.isSnoozed(activity)) return
        owner.lifecycleScope.launch {
            // The badge is only written on success, so a failed fetch keeps whatever badge value
            // was stored before.
            UpdateChecker.fetch().onSuccess { info ->
                UpdateBadgeState.set(activity, info.isNewer)
                if (info.isNewer) showUpdateDialog(activity, owner, info)
                else if (manual) Toast.makeText(
                    activity,
                    "Ya tienes la última versión (${info.latestVersionName}).",
                    Toast.LENGTH_SHORT
                ).show()
            }.onFailure {
                // The error text is cut to its first 80 characters so a long exception message
                // does not overflow the toast.
                if (manual) Toast.makeText(
                    activity,
                    "No se pudo comprobar: ${it.message?.take(80)}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, owner: LifecycleOwner, info: UpdateInfo) {
        // The fetch finishes asynchronously, so by the time it resumes here the activity may
        // already be closing and can no longer host a dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        val message = buildChangelog(info)
        // For example, 15,728,640 bytes divided by 1,048,576 gives " (15.0 MB)" in the title; a
        // size of zero or less adds no label.
        val sizeLabel = if (info.sizeBytes > 0) {
            " (%.1f MB)".format(info.sizeBytes / (1024.0 * 1024.0))
        } else ""
        AlertDialog.Builder(activity)
            .setTitle("Nueva versión: ${info.latestVersionName}$sizeLabel")
            .setMessage(message)
            .setPositiveButton("Actualizar ahora") { _, _ ->
                // User committed to updating, so the badge is cleared;
                // the next checkAndPrompt() sets it again if an update
                // is still available.
                UpdateBadgeState.set(activity, false)
                // The progress dialog starts its own download coroutine, so the update dialog
                // closing does not affect it.
                showProgressDialog(activity, owner, info)
            }
            .setNegativeButton("Más tarde") { _, _ -> UpdateChecker.snooze(activity) }
            .setCancelable(true)
            .show()
    }

    private fun showProgressDialog(activity: Activity, owner: LifecycleOwner, info: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Padding and margins are converted from dp so spacing looks the same across screen
        // densities.
        val padding = activity.dp(20)
        val twelve = activity.dp(12)
        val four = activity.dp(4)

        val statusText = TextView(activity).apply {
            text = "Preparando descarga…"
            textSize = 16f
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // The bar stays indeterminate until a Downloading event carries a percentage.
            isIndeterminate = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = twelve }
        }
        val detailText = TextView(activity).apply {
            textSize = 12f
            alpha = 0.7f
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = four }
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(statusText)
            addView(progressBar)
            addView(detailText)
        }
        // setCancelable(false) blocks back presses and outside taps, so the dialog only closes via
        // "Ocultar" or a dismiss() from a progress event.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Actualizando Cerca")
            .setView(container)
            .setCancelable(false)
            .setNegativeButton("Ocultar", null)
            .create()
        dialog.show()

        // Closing the dialog stops collecting progress updates.
        var job: Job? = null
        // The listener reads the variable when it fires, not when it is registered; job is
        // assigned in the same main-thread pass, before any dismissal can be delivered.
        dialog.setOnDismissListener { job?.cancel() }
        // Running in the owner's lifecycleScope also stops collection when the owner is destroyed,
        // not only when the dialog closes.
        job = owner.lifecycleScope.launch {
            UpdateInstaller(activity).startDownload(info.apkUrl, info.latestVersionName).collect { p ->
                when (p) {
                    is UpdateProgress.Queued -> {
                        statusText.text = "Preparando descarga…"
                        progressBar.isIndeterminate = true
                        detailText.text = ""
                    }
                    is UpdateProgress.Downloading -> {
                        statusText.text = "Descargando actualización"
                        val pct = p.percent
                        // A null percent means the total size is unknown, so only the downloaded
                        // amount is shown next to a spinning bar.
                        if (pct != null) {
                            progressBar.isIndeterminate = false
                            progressBar.progress = pct
                            // For example, 5,242,880 of 20,971,520 bytes at 25 renders "5.0 MB /
                            // 20.0 MB  ·  25%".
                            detailText.text = "%s / %s  ·  %d%%".format(
                                formatBytes(p.bytesDownloaded),
                                formatBytes(p.bytesTotal),
                                pct
                            )
                        } else {
                            progressBar.isIndeterminate = true
                            detailText.text = formatBytes(p.bytesDownloaded)
                        }
                    }
                    is UpdateProgress.DownloadComplete -> {
                        statusText.text = "Descarga completa. Abriendo instalador…"
                        progressBar.isIndeterminate = false
                        progressBar.progress = 100
                        detailText.text = ""
                    }
                    is UpdateProgress.NeedsPermission -> {
                        // Dismissing fires the dismiss listener, which cancels this same job, so
                        // no later progress events update the closed dialog.
                        dialog.dismiss()
                        showNeedsPermissionDialog(activity)
                    }
                    is UpdateProgress.LaunchedInstaller -> {
                        // Android's install wizard is now on top.
                        dialog.dismiss()
                    }
                    is UpdateProgress.Failed -> {
                        dialog.dismiss()
                        // The failure reason is passed on, and the failure dialog can start a
                        // fresh attempt with the same release info.
                        showFailedDialog(activity, owner, info, p.reason)
                    }
                }
            }
        }
    }

    private fun showNeedsPermissionDialog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Permiso necesario")
            .setMessage(
                "Para instalar la actualización, activa \"Permitir desde esta fuente\" " +
                "en los ajustes que se acaban de abrir y vuelve a Cerca. La instalación " +
                "se lanzará automáticamente."
            )
            .setPositiveButton("Entendido", null)
            .show()
    }

    private fun showFailedDialog(
        activity: Activity,
        owner: LifecycleOwner,
        info: UpdateInfo,
        reason: String
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("No se pudo actualizar")
            .setMessage(reason)
            .setPositiveButton("Reintentar") { d, _ ->
                d.dismiss()
                // Retry builds a new progress dialog and a new UpdateInstaller, restarting the
                // download rather than resuming the failed one.
                showProgressDialog(activity, owner, info)
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun formatBytes(bytes: Long): String {
        // Zero or negative counts return "0 MB" directly instead of being formatted.
        if (bytes <= 0) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return "%.1f MB".format(mb)
    }

    /**
     * The result is truncated toward zero; at density 2.75, 20 becomes 55 px, 12 becomes 33 and 4
     * becomes 11.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Build a styled changelog from the `relevantChanges` list. Each
     * section is a bold version number + date line, followed by a
     * bulleted list of the changes.
     */
    private fun buildChangelog(info: UpdateInfo): CharSequence {
        val sections = info.relevantChanges
        // With no change sections the message is a plain sentence naming the new version, with no
        // styling.
        if (sections.isEmpty()) return "Hay una nueva versión disponible: ${info.latestVersionName}."

        val builder = SpannableStringBuilder()
        sections.forEachIndexed { idx, change ->
            val sectionTitle = buildString {
                append("v").append(change.versionName)
                // A blank date is dropped, so a section title is just "v" plus the version name,
                // such as "v1.4.0".
                if (change.date.isNotBlank()) append(" — ").append(change.date)
            }
            val titleStart = builder.length
            builder.append(sectionTitle).append('\n')
            // The end index builder.length - 1 excludes the newline just appended, so bold and
            // size apply only to the title text.
            builder.setSpan(StyleSpan(Typeface.BOLD), titleStart, builder.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(RelativeSizeSpan(1.05f), titleStart, builder.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            change.changes.forEach { line ->
                builder.append("  • ").append(line).append('\n')
            }
            // A blank line separates sections but is not added after the last one; the final
            // bullet still ends with its own newline.
            if (idx < sections.size - 1) builder.append('\n')
        }
        return builder
    }
}
