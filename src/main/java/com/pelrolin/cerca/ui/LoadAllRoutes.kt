/*
 * Takes one snapshot of the routes flow, which is its first emitted list.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RouteEntity

import kotlinx.coroutines.flow.first

private suspend fun MapActivity.loadAllRoutes(): List<RouteEntity> = repo.routes().first()
