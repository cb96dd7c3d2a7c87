/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.zenretor.app.ui.screens

internal class TicketsItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
