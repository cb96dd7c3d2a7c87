/*
 * Key function that returns null for every item, whatever its value.
 */
package com.zenretor.app.ui.screens

internal object TicketsDefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
