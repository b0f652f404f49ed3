/*
 * Turns the mixed input list into uniform ReviewItem records once, at construction. Each record
 * shows the correct option in green, a wrongly chosen option in red, and an explanation the user
 * can toggle. optionIndex turns the various answer formats into option indexes, and toReviewItem
 * picks fields from either kind of source. filter swaps the shown subset without rebuilding the
 * records.
 */
package com.velnonor.livemcq

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

// Reviews answered questions: items are Question objects or HashMaps read straight from the database
class QuestionReviewAdapter(private val allItems: List<Any?>) :
    RecyclerView.Adapter<QuestionReviewAdapter.ViewHolder>() {

    // question text, four options, index of the correct option, index of the selected option (-1 = none), explanation
    private class ReviewItem(val question: String, val options: List<String>, val correct: Int, val selected: Int, val explanation: String)

    /**
     * Items that are neither a Question nor a Map, nulls included, are dropped here.
     */
    private val reviewItems = allItems.mapNotNull { toReviewItem(it) }
    private var shownItems = reviewItems

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvReviewQuestion: TextView = view.findViewById(R.id.tvReviewQuestion)
        val tvOptions: List<TextView> = listOf(
            view.findViewById(R.id.tvOption1), view.findViewById(R.id.tvOption2),
            view.findViewById(R.id.tvOption3), view.findViewById(R.id.tvOption4)
        )
        val tvExplanationText: TextView = view.findViewById(R.id.tvExplanationText)
        val btnSeeExplanation: TextView = view.findViewById(R.id.btnSeeExplanation)
    }

    /**
     * Any type other than the three names shows every item. An item whose correct index is -1 but
     * that has a selection counts as Wrong.
     */
    fun filter(type: String) {
        shownItems = when (type) {
            "Correct" -> reviewItems.filter { it.selected != -1 && it.selected == it.correct }
            "Wrong" -> reviewItems.filter { it.selected != -1 && it.selected != it.correct }
            "Unanswered" -> reviewItems.filter { it.selected == -1 }
            else -> reviewItems
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_question_review, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = shownItems[position]
        val context = holder.itemView.context
        // Numbering follows the shown position, so after filtering it restarts at 1.
        holder.tvReviewQuestion.text = "${position + 1}. ${item.question}"

        val labels = listOf("ক", "খ", "গ", "ঘ")
        holder.tvOptions.forEachIndexed { i, tv ->
            tv.text = "${labels[i]}. ${item.options.getOrElse(i) { "" }}"
            when (i) {
                // The correct branch is checked first, so a right answer shows only green. When
                // correct or selected is -1 or outside 0-3, no option gets that colour.
                item.correct -> {
                    tv.setBackgroundResource(R.drawable.bg_option_correct)
                    tv.setTextColor(Color.WHITE)
                }
                item.selected -> {
                    tv.setBackgroundResource(R.drawable.bg_option_fail)
                    tv.setTextColor(Color.WHITE)
                }
                else -> {
                    tv.setBackgroundResource(R.drawable.bg_question_option_normal)
                    tv.setTextColor(ContextCompat.getColor(context, R.color.text_medium))
                }
            }
        }

        holder.tvExplanationText.text = if (item.explanation.isNotEmpty()) item.explanation else "কোনো ব্যাখ্যা নেই।"
        // The explanation is collapsed on every bind because holders are recycled; without this an
        // opened explanation would stay open on another question.
        holder.tvExplanationText.visibility = View.GONE
        holder.btnSeeExplanation.setOnClickListener {
            holder.tvExplanationText.visibility =
                if (holder.tvExplanationText.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    override fun getItemCount(): Int = shownItems.size

    // A letter (A-D), an index (0-3) or the option's own text -> option index, -1 when unknown
    private fun optionIndex(value: Any?, options: List<String>): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> {
                val v = value.trim()
                when {
                    v.isEmpty() -> -1
                    // The letter test runs before the text match: if option C's text is "A", the
                    // value "A" resolves to 0. Likewise, option text "2" at index 0 makes "2"
                    // resolve to 0, not 2.
                    v.length == 1 && "ABCD".contains(v.uppercase()) -> "ABCD".indexOf(v.uppercase())
                    // The match is case-sensitive and indexOf returns the first hit, so duplicate
                    // option texts resolve to the earlier one.
                    options.contains(v) -> options.indexOf(v)
                    else -> v.toIntOrNull() ?: -1
                }
            }
            else -> -1
        }
    }

    private fun toReviewItem(item: Any?): ReviewItem? {
        if (item is Question) {
            val options = listOf(item.optionA, item.optionB, item.optionC, item.optionD)
            return ReviewItem(item.question, options, optionIndex(item.correctAnswer, options),
                optionIndex(item.selectedAnswer, options), item.explanation)
        }
        val map = item as? Map<*, *> ?: return null
        val listed = map["options"] as? List<*>
        // A list under "options" wins; otherwise the four keys optionA to optionD are read, with
        // missing ones as empty strings.
        val options = listed?.map { it?.toString() ?: "" }
            ?: listOf("optionA", "optionB", "optionC", "optionD").map { map[it]?.toString() ?: "" }
        return ReviewItem(
            map["question"]?.toString() ?: "",
            options,
            optionIndex(map["correctOption"] ?: map["correctAnswer"], options),
            optionIndex(map["selectedOption"] ?: map["selectedAnswer"], options),
            map["explanation"]?.toString() ?: ""
        )
    }
}
