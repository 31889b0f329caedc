/*
 * Wraps onApply as one lazy-list item that renders ApplyBanner and ignores its scope.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ApplyBannerItem(
    private val onApply: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ApplyBanner(onApply)
    }
}
