/*
 * Wraps ExamAdapter.getCountdownText as a (String) -> String? function value.
 */
package com.velnonor.livemcq

internal class ExamAdapterCountdownTextClosure(private val adapter: ExamAdapter) : (String) -> String? {
    override fun invoke(dateStr: String): String? {
        return adapter.getCountdownText(dateStr)
    }
}
