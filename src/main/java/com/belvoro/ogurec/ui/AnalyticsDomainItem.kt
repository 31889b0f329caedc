/*
 * Adapts a list of domain statistics to indexed lazy-list item content. Index i renders
 * DomainStatRow for items[i], passing the shared mode and the four callbacks through unchanged. An
 * index outside items throws.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvoro.ogurec.data.DomainStat
import com.belvoro.ogurec.data.TrafficMode

private class AnalyticsDomainItem(
    private val items: List<DomainStat>,
    private val mode: TrafficMode,
    private val onAddDomain: (String, TrafficMode) -> Unit,
    private val onRemoveDomain: (String, TrafficMode) -> Unit,
    private val covered: (String, TrafficMode) -> Boolean,
    private val contains: (String, TrafficMode) -> Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        DomainStatRow(items[i], mode, onAddDomain, onRemoveDomain, covered, contains)
    }
}
