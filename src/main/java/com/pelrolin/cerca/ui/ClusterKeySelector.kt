/*
 * Selects a member location's deviceId as its key character sequence.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

private object ClusterKeySelector : (CercaApi.MemberLocation) -> CharSequence { override fun invoke(m: CercaApi.MemberLocation) = m.deviceId }
