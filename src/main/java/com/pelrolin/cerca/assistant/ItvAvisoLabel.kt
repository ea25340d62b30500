package com.pelrolin.cerca.assistant

/** Etiqueta del tipo de mantenimiento de un vencimiento. */
internal val itvAvisoLabel = { due: MaintenanceCalculator.DueStatus -> due.type.label }
