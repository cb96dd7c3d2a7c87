/*
 * Records the name of each print job the app starts, so a test can assert on it without a real
 * print framework.
 */
package com.zenretor.app.bridge

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no PrintManager shadow; this one records the jobs handed to it. */
@Implements(PrintManager::class)
class PrintManagerRecorder {
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobNames.add(printJobName)
        return null
    }

    companion object {
        /**
         * The list is shared across tests in the JVM, so tests clear it before printing.
         */
        val jobNames = mutableListOf<String>()
    }
}
