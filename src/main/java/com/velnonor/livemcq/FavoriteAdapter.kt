/*
 * Shows the signed-in user's saved multiple-choice questions with the correct option already
 * highlighted, and lets the user unfavorite a row or toggle its explanation. onBindViewHolder
 * fills the texts, calls resetState before applyCorrectVisuals, and then wires the heart and
 * explanation buttons. Tapping the heart calls removeFromFavorites, which deletes the question's
 * entry under users/<uid>/favorites/questions in Firebase Realtime Database. It then removes the
 * item from the caller's own mutable list and notifies the adapter. When that removal empties the
 * list, onEmpty runs.
 */
package com.velnonor.livemcq

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class FavoriteAdapter(
    private val context: Context,
    private val favoriteList: MutableList<Question>,
    private val onEmpty: () -> Unit
) : RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>() {

    /**
     * Each view is looked up once, when the row is inflated from item_question, so binding does
     * not repeat findViewById; ivHelpQuestion is not cached and is looked up on every bind.
     */
    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvQuestionTitle: TextView = itemView.findViewById(R.id.tvQuestionTitle)
        val layoutOptionA: LinearLayout = itemView.findViewById(R.id.layoutOptionA)
        val tvOptionA: TextView = itemView.findViewById(R.id.tvOptionA)
        val ivRadioA: ImageView = itemView.findViewById(R.id.ivRadioA)

        val layoutOptionB: LinearLayout = itemView.findViewById(R.id.layoutOptionB)
        val tvOptionB: TextView = itemView.findViewById(R.id.tvOptionB)
        val ivRadioB: ImageView = itemView.findViewById(R.id.ivRadioB)

        val layoutOptionC: LinearLayout = itemView.findViewById(R.id.layoutOptionC)
        val tvOptionC: TextView = itemView.findViewById(R.id.tvOptionC)
        val ivRadioC: ImageView = itemView.findViewById(R.id.ivRadioC)

        val layoutOptionD: LinearLayout = itemView.findViewById(R.id.layoutOptionD)
        val tvOptionD: TextView = itemView.findViewById(R.id.tvOptionD)
        val ivRadioD: ImageView = itemView.findViewById(R.id.ivRadioD)

        val ivLikeQuestion: ImageView = itemView.findViewById(R.id.ivLikeQuestion)
        
        val cvStudyActions: View = itemView.findViewById(R.id.cvStudyActions)
        val btnStudyAnswer: TextView = itemView.findViewById(R.id.btnStudyAnswer)
        val btnStudyExplanation: TextView = itemView.findViewById(R.id.btnStudyExplanation)
        val btnStudyBookmark: View = itemView.findViewById(R.id.btnStudyBookmark)
        
        val tvExplanation: TextView = itemView.findViewById(R.id.tvExplanation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false)
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val question = favoriteList[position]
        
        // Numbering comes from the row's position rather than the question, so position 0 shows
        // "1." and the numbers change whenever rows shift.
        holder.tvQuestionTitle.text = "${position + 1}. ${question.question}"
        holder.tvOptionA.text = "ক. ${question.optionA}"
        holder.tvOptionB.text = "খ. ${question.optionB}"
        holder.tvOptionC.text = "গ. ${question.optionC}"
        holder.tvOptionD.text = "ঘ. ${question.optionD}"

        // The reset must come first because a recycled holder still carries the previous
        // question's highlighted option; applying the correct answer alone would leave two options
        // marked.
        resetState(holder)
        applyCorrectVisuals(holder, question.correctAnswer)

        // Set heart icon to filled (since it's already a favorite)
        holder.ivLikeQuestion.setImageResource(R.drawable.ic_heart_favorite_filled)
        holder.ivLikeQuestion.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.primaryColor)
        )
        
        holder.ivLikeQuestion.setOnClickListener {
            // The row's position now, not the one it was bound at: rows shift after a removal
            val pos = holder.adapterPosition
            // NO_POSITION means the row is no longer tied to an item, for example while it is
            // being removed, so a tap in that state does nothing.
            if (pos != RecyclerView.NO_POSITION) removeFromFavorites(pos, question.id)
        }

        // Handle Explanation Visibility
        holder.itemView.findViewById<View>(R.id.ivHelpQuestion).visibility = View.GONE
        holder.cvStudyActions.visibility = View.VISIBLE
        holder.btnStudyAnswer.visibility = View.GONE
        holder.btnStudyBookmark.visibility = View.GONE
        
        holder.btnStudyExplanation.text = "ব্যাখ্যা দেখুন"
        // The explanation is collapsed on every bind, so its open state is not remembered per
        // question; scrolling a row away and back closes it.
        holder.tvExplanation.visibility = View.GONE
        holder.btnStudyExplanation.setOnClickListener {
            if (holder.tvExplanation.visibility == View.VISIBLE) {
                holder.tvExplanation.visibility = View.GONE
            } else {
                holder.tvExplanation.visibility = View.VISIBLE
                // The text is filled only when the explanation opens; an empty explanation shows a
                // fixed placeholder instead.
                holder.tvExplanation.text = if (question.explanation.isNotEmpty()) {
                    question.explanation
                } else {
                    "কোনো ব্যাখ্যা নেই।"
                }
            }
        }
    }

    /**
     * With no signed-in user this returns before touching the list, so the row stays on screen.
     * removeValue is not awaited, and the list and UI change immediately whatever the database
     * outcome.
     */
    private fun removeFromFavorites(position: Int, questionId: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val favRef = FirebaseDatabase.getInstance().getReference("users")
            .child(uid).child("favorites").child("questions").child(questionId)
        
        favRef.removeValue()
        
        // Remove from list and update UI
        favoriteList.removeAt(position)
        notifyItemRemoved(position)
        // Later rows are rebound so that their position-based numbers close the gap; removing the
        // first row, for example, turns the old "2." row into "1.".
        notifyItemRangeChanged(position, favoriteList.size)
        
        // onEmpty runs only when a removal empties the list, not when the adapter starts with an
        // empty list.
        if (favoriteList.isEmpty()) {
            onEmpty()
        }
    }

    /**
     * correctAnswer must be exactly "A", "B", "C" or "D"; any other value, such as "a" or an empty
     * string, matches no option and leaves all four in their reset state.
     */
    private fun applyCorrectVisuals(holder: FavoriteViewHolder, correctAnswer: String) {
        val map = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )

        val correctPair = map[correctAnswer]
        if (correctPair != null) {
            val (layout, icon) = correctPair
            layout.setBackgroundResource(R.drawable.bg_option_correct)
            icon.setImageResource(R.drawable.ic_professional_correct)
            icon.visibility = View.VISIBLE
            setOptionTextColor(layout, Color.WHITE)
        }
    }

    /**
     * Only direct TextView children are recolored; text nested deeper inside the option layout
     * keeps its color.
     */
    private fun setOptionTextColor(layout: LinearLayout, color: Int) {
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(color)
            }
        }
    }

    /**
     * Restores all four options to a hidden icon, the normal background and the text_medium color,
     * which is the baseline that applyCorrectVisuals then marks.
     */
    private fun resetState(holder: FavoriteViewHolder) {
        holder.ivRadioA.visibility = View.GONE
        holder.ivRadioB.visibility = View.GONE
        holder.ivRadioC.visibility = View.GONE
        holder.ivRadioD.visibility = View.GONE

        holder.layoutOptionA.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionB.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionC.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionD.setBackgroundResource(R.drawable.bg_question_option_normal)

        val defaultTextColor = ContextCompat.getColor(holder.itemView.context, R.color.text_medium)
        setOptionTextColor(holder.layoutOptionA, defaultTextColor)
        setOptionTextColor(holder.layoutOptionB, defaultTextColor)
        setOptionTextColor(holder.layoutOptionC, defaultTextColor)
        setOptionTextColor(holder.layoutOptionD, defaultTextColor)
    }

    override fun getItemCount(): Int = favoriteList.size
}
