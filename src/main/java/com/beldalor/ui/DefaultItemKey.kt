package com.beldalor.ui

// Default content type for list items: always null.
object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
