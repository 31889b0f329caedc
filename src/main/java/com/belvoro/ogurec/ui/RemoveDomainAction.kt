/*
 * Binds a fixed domain and mode into a no-argument action that calls onRemoveDomain(d, mode).
 */
package com.belvoro.ogurec.ui

import com.belvoro.ogurec.data.TrafficMode

private class RemoveDomainAction(
    private val onRemoveDomain: (String, TrafficMode) -> Unit,
    private val d: String,
    private val mode: TrafficMode,
) : () -> Unit {
    override operator fun invoke() = onRemoveDomain(d, mode)
}
