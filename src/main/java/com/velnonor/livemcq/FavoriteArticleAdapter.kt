/*
 * Lists saved articles by reusing the exam row layout. It relabels that layout's status pill and
 * start button and hides the progress and countdown views. Tapping the button, or anywhere on the
 * row, opens ArticleActivity with the article's title, content and id as extras. The list is only
 * read here, and this adapter never calls onEmpty.
 */
package com.velnonor.livemcq

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class FavoriteArticleAdapter(
    private val context: Context,
    private val articles: List<FavoriteArticle>,
    private val onEmpty: () -> Unit
) : RecyclerView.Adapter<FavoriteArticleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvExamName)
        val tvStatus: TextView = view.findViewById(R.id.tvExamStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_exam, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val article = articles[position]
        
        holder.tvTitle.text = article.title
        holder.tvStatus.text = "আর্টিকেল"
        holder.tvStatus.setBackgroundResource(R.drawable.bg_pill_light_indigo)
        holder.tvStatus.setTextColor(Color.parseColor("#3F51B5"))

        // The lookups use ?. so that an id missing from the inflated layout is skipped rather than
        // throwing.
        holder.itemView.findViewById<View>(R.id.layoutProgress)?.visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.tvCountdown)?.visibility = View.GONE
        
        val btnStartExam = holder.itemView.findViewById<MaterialButton>(R.id.btnStartExam)
        btnStartExam?.text = "আর্টিকেল পড়ুন"
        
        btnStartExam?.setOnClickListener {
            // The whole article, including its full content, travels to ArticleActivity as string
            // extras under these keys.
            val intent = Intent(context, ArticleActivity::class.java)
            intent.putExtra("ARTICLE_TITLE", article.title)
            intent.putExtra("ARTICLE_CONTENT", article.content)
            intent.putExtra("ARTICLE_ID", article.id)
            context.startActivity(intent)
        }

        // A tap on the row replays the button's click, so both paths launch the same intent; if
        // the button was not found, a row tap does nothing.
        holder.itemView.setOnClickListener {
             btnStartExam?.performClick()
        }
    }

    override fun getItemCount(): Int = articles.size
}
