/*
 * Maps each member location to its displayName as a CharSequence.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi.MemberLocation

internal val memberDisplayNameSelector: (MemberLocation) -> CharSequence = { it.displayName }
