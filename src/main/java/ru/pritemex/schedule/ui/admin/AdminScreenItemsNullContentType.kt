/*
 * Gives a content-type lookup that returns null for any index.
 */
package ru.pritemex.schedule.ui.admin

/**
 * The index is never read, so the unused-parameter warning is suppressed.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
private fun AdminScreenItemsNullContentType(index: Any?): Nothing? = null
