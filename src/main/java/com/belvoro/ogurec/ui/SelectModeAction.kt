/*
 * Binds a fixed mode into a no-argument action that passes it to onMode.
 */
package com.belvoro.ogurec.ui

import com.belvoro.ogurec.data.TrafficMode

private class SelectModeAction(
    private val onMode: (TrafficMode) -> Unit,
    private val mode: TrafficMode,
) : () -> Unit {
    override operator fun invoke() = onMode(mode)
}
