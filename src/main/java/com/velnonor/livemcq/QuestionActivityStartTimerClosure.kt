/*
 * Counts an exam down in one-second ticks, showing the time left as MM:SS on the question screen,
 * then shows a time-over toast and submits the exam with the given node name and ID.
 */
package com.velnonor.livemcq

import android.os.CountDownTimer
import android.widget.Toast

class QuestionActivityStartTimerClosure(
    timeInMillis: Long,
    private val activity: QuestionActivity,
    private val nodeName: String,
    private val examId: String
) : CountDownTimer(timeInMillis, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Example: 125500 ms gives 125 whole seconds, so 2 minutes and 5 seconds, shown as 02:05.
        val minutes = (millisUntilFinished / 1000) / 60
        val seconds = (millisUntilFinished / 1000) % 60
        activity.tvTimer.text = String.format("%02d:%02d", minutes, seconds)
    }

    override fun onFinish() {
        activity.tvTimer.text = "00:00"
        Toast.makeText(activity, activity.getString(R.string.time_over), Toast.LENGTH_SHORT).show()
        activity.submitExam(nodeName, examId)
    }
}
