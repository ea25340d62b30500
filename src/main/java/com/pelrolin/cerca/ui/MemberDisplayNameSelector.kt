/*
 * Selects a member location's displayName as its character sequence.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi

private object MemberDisplayNameSelector : (CercaApi.MemberLocation) -> CharSequence { override fun invoke(m: CercaApi.MemberLocation) = m.displayName }
