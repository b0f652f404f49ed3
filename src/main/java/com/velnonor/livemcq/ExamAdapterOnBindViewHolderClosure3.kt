package com.velnonor.livemcq

internal class ExamAdapterOnBindViewHolderClosure3(private val receiver: ExamAdapter) : (String) -> String? {
    override fun invoke(dateStr: String): String? {
        return receiver.getCountdownText(dateStr)
    }
}
