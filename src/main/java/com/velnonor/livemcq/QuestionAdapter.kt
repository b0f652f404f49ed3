/*
 * Binds a list of four-option multiple-choice questions into RecyclerView rows and keeps each
 * row's answer, reveal, explanation and favorite state across rebinds. onBindViewHolder resets a
 * row's option visuals. It then picks a revealed, selected-only or clickable state from
 * showAllCorrectAnswers, the revealedAnswers and revealedExplanations position sets, and the
 * question's selectedAnswer. Click handlers change that shared state and call notifyItemChanged,
 * so the same bind path redraws the row. Answers are written onto the Question object and reported
 * through onAnswerSelected. Favorites update favoritesSet and the signed-in user's Firebase
 * Realtime Database node.
 */
package com.velnonor.livemcq

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * isStudyMode switches rows to the study action bar and to the one-time reveal flow.
 * onAnswerSelected receives the adapter position and the letter "A"–"D". onStudyReveal fires when
 * a study row is revealed. favoritesSet holds question ids and is changed in place by
 * toggleFavorite, so a set passed in by the caller sees those changes.
 */
class QuestionAdapter(
    private val context: Context,
    private val isStudyMode: Boolean = false,
    private val onAnswerSelected: (Int, String) -> Unit,
    private val onStudyReveal: ((Int) -> Unit)? = null,
    private val favoritesSet: HashSet<String> = HashSet()
) :
    ListAdapter<Question, QuestionAdapter.QuestionViewHolder>(QuestionDiffCallback()) {

    /**
     * When true, every row counts as revealed in isRevealed, so it shows the correct option and
     * its options stop taking clicks; only toggleAnswers changes it here.
     */
    var showAllCorrectAnswers = false
    /**
     * Keys are adapter positions, not question ids.
     */
    val revealedAnswers = mutableSetOf<Int>() // Tracks which question positions have "Reveal Answer" clicked
    val revealedExplanations = mutableSetOf<Int>() // Tracks which question positions have "Explanation" toggled

    /**
     * Submits a copy of the given question list to the ListAdapter.
     */
    fun submitQuestionList(list: List<Question>) {
        // Passes a fresh list instance because ListAdapter ignores a submit of the very list
        // object it already holds, so in-place edits to the caller's list would never be diffed.
        submitList(list.toList())
    }

    /**
     * Flips the global reveal flag and returns the new value. A full notifyDataSetChanged is used
     * because the flag affects every row, not one position.
     */
    fun toggleAnswers(): Boolean {
        showAllCorrectAnswers = !showAllCorrectAnswers
        notifyDataSetChanged()
        return showAllCorrectAnswers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so layout params resolve.
        val view = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false)
        return QuestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val question = getItem(position)
        // Numbering is 1-based from the adapter position, so position 0 shows "1. " before the
        // question text.
        holder.tvQuestionTitle.text = "${position + 1}. ${question.question}"
        
        // The four prefixed labels map in order to the keys "A"–"D" used by selectedAnswer,
        // correctAnswer and the click handlers.
        holder.tvOptionA.text = "ক. ${question.optionA}"
        holder.tvOptionB.text = "খ. ${question.optionB}"
        holder.tvOptionC.text = "গ. ${question.optionC}"
        holder.tvOptionD.text = "ঘ. ${question.optionD}"

        // Reset all UI states before binding
        resetOptionState(holder)

        // Handle Study Mode Actions
        if (isStudyMode) {
            holder.cvStudyActions.visibility = View.VISIBLE
            holder.ivLikeQuestion.visibility = View.GONE // Hide duplicate icon in study mode
            
            // Setup Answer Tabs Color
            if (revealedAnswers.contains(position) || question.selectedAnswer.isNotEmpty()) {
                // The answer tab turns to the pass color once the row is revealed or answered,
                // matching the condition that later applies revealed visuals.
                holder.btnStudyAnswer.setTextColor(ContextCompat.getColor(context, R.color.result_pass))
            } else {
                holder.btnStudyAnswer.setTextColor(ContextCompat.getColor(context, R.color.text_medium))
            }

            // Reveal the answer once
            holder.btnStudyAnswer.setOnClickListener {
                // The guard lets a position be revealed once: not after it is already in
                // revealedAnswers, and not after an answer was chosen. So onStudyReveal fires at
                // most once per position while the set holds it.
                if (!revealedAnswers.contains(position) && question.selectedAnswer.isEmpty()) {
                    revealedAnswers.add(position)
                    onStudyReveal?.invoke(position)
                    // Rebinding the row makes the bind path below see isRevealed and switch to
                    // correct-answer visuals with clicks disabled.
                    notifyItemChanged(position)
                }
            }

            // Setup Explanation Tabs Color & Visibility
            if (revealedExplanations.contains(position)) {
                holder.tvExplanation.visibility = View.VISIBLE
                // An empty explanation still opens the panel, showing a fixed placeholder text
                // instead of a blank view.
                holder.tvExplanation.text = if (question.explanation.isNotEmpty()) {
                    question.explanation
                } else {
                    "কোনো ব্যাখ্যা নেই।"
                }
                holder.btnStudyExplanation.setTextColor(ContextCompat.getColor(context, R.color.primarySoftColor))
            } else {
                holder.tvExplanation.visibility = View.GONE
                holder.btnStudyExplanation.setTextColor(ContextCompat.getColor(context, R.color.text_medium))
            }
            holder.btnStudyExplanation.setOnClickListener {
                // Each click flips the position in or out of the set; the rebind then shows or
                // hides the panel and recolors the tab.
                if (revealedExplanations.contains(position)) {
                    revealedExplanations.remove(position)
                } else {
                    revealedExplanations.add(position)
                }
                notifyItemChanged(position)
            }
        } else {
            // Outside study mode the explanation stays hidden even if revealedExplanations
            // contains this position.
            holder.cvStudyActions.visibility = View.GONE
            holder.tvExplanation.visibility = View.GONE
        }

        // A row counts as revealed through either the global flag or its own reveal click; an
        // answer alone does not set this.
        val isRevealed = showAllCorrectAnswers || revealedAnswers.contains(position)
        
        if (isStudyMode) {
            // SETUP OPTIONS FOR REVEAL MODE
            if (isRevealed || question.selectedAnswer.isNotEmpty()) {
                // IT IS REVEALED OR ANSWERED
                // Revealed without an answer: only the correct answer is highlighted
                val isOnlyRevealed = isRevealed && question.selectedAnswer.isEmpty()
                // Example: revealed with no answer, so isOnlyRevealed is true and only the correct
                // option is highlighted. With selectedAnswer "B" and correctAnswer "C", B gets the
                // fail style and C the correct style.
                applyRevealedAnswerVisuals(holder, question, isOnlyRevealed)
                disableClicks(holder)
            } else {
                // NOT REVEALED YET, NO ANSWER. USER CAN CLICK AN OPTION
                enableClicks(holder, position)
            }
        } else {
            // In quiz mode the global reveal takes precedence, so an answered row shows right or
            // wrong only while showAllCorrectAnswers is true.
            if (isRevealed) {
                applyRevealedAnswerVisuals(holder, question)
                disableClicks(holder)
            } else if (question.selectedAnswer.isNotEmpty()) {
                // Answered but not revealed: the choice is shown in a neutral selected style that
                // gives no hint of correctness.
                applySelectedAnswerOnly(holder, question)
                disableClicks(holder)
            } else {
                enableClicks(holder, position)
            }
        }

        // Favorite State
        val isFav = favoritesSet.contains(question.id)
        // Both heart icons get the same state so whichever one is visible reflects favoritesSet.
        if (isFav) {
            holder.ivStudyBookmark.setImageResource(R.drawable.ic_heart_favorite_filled)
            holder.ivStudyBookmark.imageTintList =
                android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.primaryColor)
                )
            holder.ivLikeQuestion.setImageResource(R.drawable.ic_heart_favorite_filled)
            holder.ivLikeQuestion.imageTintList =
                android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.primaryColor)
                )
        } else {
            holder.ivStudyBookmark.setImageResource(R.drawable.ic_heart_favorite)
            holder.ivStudyBookmark.imageTintList =
                android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.text_light)
                )
            holder.ivLikeQuestion.setImageResource(R.drawable.ic_heart_favorite)
            holder.ivLikeQuestion.imageTintList =
                android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.text_light)
                )
        }

        // The bookmark button and the heart icon route to the same toggle, so both stay in sync
        // through the rebind.
        holder.btnStudyBookmark.setOnClickListener {
            toggleFavorite(position, question)
        }
        holder.ivLikeQuestion.setOnClickListener {
            toggleFavorite(position, question)
        }
    }

    private fun toggleFavorite(position: Int, question: Question) {
        // Without a signed-in user this returns before touching favoritesSet or the row, so the
        // click has no visible effect.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return // Guard against null uid

        // Favorites are stored per user at users/<uid>/favorites/questions/<question id>.
        val favRef = FirebaseDatabase.getInstance().getReference("users").child(uid)
            .child("favorites").child("questions").child(question.id)

        // The local set changes before the database write is issued and no completion result is
        // read, so the icon updates at once from local state.
        if (favoritesSet.contains(question.id)) {
            favoritesSet.remove(question.id)
            favRef.removeValue()
        } else {
            favoritesSet.add(question.id)
            // The whole Question object is stored as the favorite's value, not just a flag.
            favRef.setValue(question)
        }
        notifyItemChanged(position)
    }

    /**
     * Listeners are set on every bind because a recycled holder may still carry the null listeners
     * left by disableClicks.
     */
    private fun enableClicks(holder: QuestionViewHolder, position: Int) {
        holder.layoutOptionA.setOnClickListener { handleAnswerSelection(position, "A") }
        holder.layoutOptionB.setOnClickListener { handleAnswerSelection(position, "B") }
        holder.layoutOptionC.setOnClickListener { handleAnswerSelection(position, "C") }
        holder.layoutOptionD.setOnClickListener { handleAnswerSelection(position, "D") }
        
        holder.layoutOptionA.isClickable = true
        holder.layoutOptionB.isClickable = true
        holder.layoutOptionC.isClickable = true
        holder.layoutOptionD.isClickable = true
    }

    /**
     * setOnClickListener(null) does not reset clickability, so isClickable is set to false
     * explicitly; a non-null listener sets it back to true, as in enableClicks.
     */
    private fun disableClicks(holder: QuestionViewHolder) {
        holder.layoutOptionA.setOnClickListener(null)
        holder.layoutOptionB.setOnClickListener(null)
        holder.layoutOptionC.setOnClickListener(null)
        holder.layoutOptionD.setOnClickListener(null)
        
        holder.layoutOptionA.isClickable = false
        holder.layoutOptionB.isClickable = false
        holder.layoutOptionC.isClickable = false
        holder.layoutOptionD.isClickable = false
    }

    private fun handleAnswerSelection(position: Int, selectedOption: String) {
        // Only the first choice counts: once selectedAnswer is set, later taps do nothing. The
        // answer is stored by mutating the Question held in the current list, and the row is
        // rebound before the callback runs.
        val question = getItem(position)
        if (question.selectedAnswer.isEmpty()) {
            question.selectedAnswer = selectedOption
            notifyItemChanged(position)
            onAnswerSelected(position, selectedOption)
        }
    }

    /**
     * The selected option is painted first and the correct option last. When the two match, that
     * option ends in the correct style either way. Map keys are the uppercase letters "A"–"D"; any
     * other value finds no entry and gets no styling.
     */
    private fun applyRevealedAnswerVisuals(holder: QuestionViewHolder, question: Question, isOnlyRevealed: Boolean = false) {
        val options = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )

        if (!isOnlyRevealed && question.selectedAnswer.isNotEmpty()) {
            val selectedPair = options[question.selectedAnswer]
            selectedPair?.let { (layout, radio) ->
                val isCorrect = question.selectedAnswer.equals(question.correctAnswer, ignoreCase = true)
                val bgRes = if (isCorrect) R.drawable.bg_option_correct else R.drawable.bg_option_fail
                val iconRes = if (isCorrect) R.drawable.ic_professional_correct else R.drawable.ic_professional_wrong
                
                layout.setBackgroundResource(bgRes)
                radio.setImageResource(iconRes)
                radio.visibility = View.VISIBLE
                setOptionTextColor(layout, Color.WHITE)
            }
        }

        // Always show correct answer
        val correctPair = options[question.correctAnswer]
        correctPair?.let { (layout, radio) ->
            layout.setBackgroundResource(R.drawable.bg_option_correct)
            radio.setImageResource(R.drawable.ic_professional_correct)
            radio.visibility = View.VISIBLE
            setOptionTextColor(layout, Color.WHITE)
        }
    }

    /**
     * Marks only the chosen option with the selected background and checked radio. The correct
     * answer is not looked up.
     */
    private fun applySelectedAnswerOnly(holder: QuestionViewHolder, question: Question) {
        val options = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )
        
        val selectedPair = options[question.selectedAnswer]
        selectedPair?.let { (layout, radio) ->
            layout.setBackgroundResource(R.drawable.bg_question_option_selected)
            radio.setImageResource(R.drawable.ic_radio_checked)
            radio.visibility = View.VISIBLE
            setOptionTextColor(layout, Color.WHITE)
        }
    }

    /**
     * Only direct TextView children are recolored; nested text views inside other groups keep
     * their color.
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
     * Holders are recycled, so backgrounds, radio icons and text colors left by an earlier
     * question are cleared before any state is applied.
     */
    private fun resetOptionState(holder: QuestionViewHolder) {
        holder.ivRadioA.visibility = View.GONE
        holder.ivRadioB.visibility = View.GONE
        holder.ivRadioC.visibility = View.GONE
        holder.ivRadioD.visibility = View.GONE

        holder.layoutOptionA.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionB.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionC.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionD.setBackgroundResource(R.drawable.bg_question_option_normal)
        
        val defaultTextColor = ContextCompat.getColor(context, R.color.text_medium)
        setOptionTextColor(holder.layoutOptionA, defaultTextColor)
        setOptionTextColor(holder.layoutOptionB, defaultTextColor)
        setOptionTextColor(holder.layoutOptionC, defaultTextColor)
        setOptionTextColor(holder.layoutOptionD, defaultTextColor)
    }

    /**
     * Rows are matched by question id. Contents also compare selectedAnswer and isFavorite
     * explicitly alongside equals, so a change in either makes DiffUtil rebind the row.
     */
    class QuestionDiffCallback : DiffUtil.ItemCallback<Question>() {
        override fun areItemsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem == newItem && oldItem.selectedAnswer == newItem.selectedAnswer && oldItem.isFavorite == newItem.isFavorite
        }
    }

    /**
     * Looks up every row view once, when the holder is created, so binds reuse the same
     * references.
     */
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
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

        val cvStudyActions: View = itemView.findViewById(R.id.cvStudyActions)
        val btnStudyAnswer: TextView = itemView.findViewById(R.id.btnStudyAnswer)
        val btnStudyExplanation: TextView = itemView.findViewById(R.id.btnStudyExplanation)
        val btnStudyBookmark: View = itemView.findViewById(R.id.btnStudyBookmark)
        val ivStudyBookmark: ImageView = itemView.findViewById(R.id.ivStudyBookmark)
        
        val tvExplanation: TextView = itemView.findViewById(R.id.tvExplanation)
        
        val ivHelpQuestion: ImageView = itemView.findViewById(R.id.ivHelpQuestion)
        val ivLikeQuestion: ImageView = itemView.findViewById(R.id.ivLikeQuestion)
    }
}
