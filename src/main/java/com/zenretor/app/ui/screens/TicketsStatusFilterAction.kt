/*
 * No-argument callback that writes its fixed key into the shared statusFilter state each time it
 * runs.
 */
package com.zenretor.app.ui.screens

import androidx.compose.runtime.MutableState

internal class TicketsStatusFilterAction(private val key: String, private val statusFilter: MutableState<String>) : Function0<Unit> {
    override fun invoke() { statusFilter.value = key }
}
