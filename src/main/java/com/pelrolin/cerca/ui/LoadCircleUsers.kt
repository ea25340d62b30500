package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

/** Members of [cid] (suspend). Empty if request fails. */
private suspend fun loadCircleUsers(api: CercaApi, cid: String) =
    api.circleUsers(cid).getOrNull() ?: emptyList()
