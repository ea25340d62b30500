package com.pelrolin.cerca.update

/**
 * Metadatos de una versión publicada en el canal de actualizaciones.
 *
 * @property latestVersionCode versionCode del APK más reciente disponible.
 * @property latestVersionName versionName del APK más reciente.
 * @property apkUrl URL directa de descarga del instalable.
 * @property sizeBytes tamaño del APK en bytes.
 * @property changelog entradas del historial de cambios.
 */
data class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val changelog: List<ChangelogEntry>,
) {
    /** true si esta versión es estrictamente más nueva que la instalada (versionCode 267). */
    val isNewer: Boolean
        get() = latestVersionCode > 267

    /**
     * Entradas con versionCode mayor al instalado, ordenadas de más reciente a
     * más antigua — exactamente los "cambios pendientes" de la actualización.
     */
    val relevantChanges: List<ChangelogEntry>
        get() = changelog
            .filter { it.versionCode > 267 }
            .sortedByDescending { it.versionCode }
}
