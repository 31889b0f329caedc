package com.belvoro.ogurec.ui

// Default LazyColumn contentType: every item gets none.
private object NoContentType : (Any?) -> Any? {
    /**
     * Null puts every item in one shared content type.
     */
    override fun invoke(v: Any?): Any? = null
}
