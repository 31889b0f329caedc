/*
 * Maps a list index to the contentType of items at that index.
 */
package com.belvoro.ogurec.ui

private class ListContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
