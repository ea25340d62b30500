package com.pelrolin.cerca.ui

/** Acción vacía: no hace nada al invocarse. */
private val showCommentsSend1: () -> Unit = {}
