package com.pelrolin.cerca.update

/**
 * Progreso de una descarga de actualización en curso.
 */
sealed class UpdateProgress {
    /** En cola, todavía sin empezar. */
    object Queued : UpdateProgress()

    /**
     * En curso. [bytesTotal] puede ser 0 si se desconoce el tamaño; en ese caso
     * [percent] es null para no dividir por cero.
     */
    data class Downloading(val bytesDownloaded: Long, val bytesTotal: Long) : UpdateProgress() {
        /**
         * Multiplying before dividing keeps integer precision and truncates downward: 512 of 2048
         * bytes gives 51200 / 2048 = 25, and 2047 of 2048 gives 99, so 100 appears only when
         * complete.
         */
        val percent: Int?
            get() = if (bytesTotal > 0) ((bytesDownloaded * 100) / bytesTotal).toInt() else null
    }

    /** Descarga terminada. */
    object DownloadComplete : UpdateProgress()

    /** Se lanzó el instalador del sistema. */
    object LaunchedInstaller : UpdateProgress()

    /** Falta un permiso para poder instalar. */
    object NeedsPermission : UpdateProgress()

    /** Falló la actualización; [reason] describe el motivo. */
    data class Failed(val reason: String) : UpdateProgress()
}
