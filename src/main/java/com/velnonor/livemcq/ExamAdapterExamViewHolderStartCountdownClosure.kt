/*
 * Shows countdown text on a start button once a second until getCountdownText returns null, then
 * calls onFinish once. It reposts itself on the holder's handler to keep the loop going.
 */
package com.velnonor.livemcq

class ExamAdapterExamViewHolderStartCountdownClosure(
    private val getCountdownText: (String) -> String?,
    private val dateStr: String,
    private val holder: ExamAdapter.ExamViewHolder,
    private val onFinish: () -> Unit
) : Runnable {
    override fun run() {
        val cd = getCountdownText(dateStr)
        if (cd != null) {
            holder.btnStartExam.text = "\u09b8\u09ae\u09df \u09ac\u09be\u0995\u09bf: $cd"
            holder.handler.postDelayed(this, 1000)
        } else {
            onFinish()
        }
    }
}
