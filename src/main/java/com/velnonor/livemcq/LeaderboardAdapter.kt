/*
 * Binds the leaderboard entries below the podium to rows of item_leaderboard. LeaderboardActivity
 * passes a list that is already sorted with the top three removed, so position 0 is shown as rank
 * 4. Every bind sets the name's colour and weight in both branches, so a recycled row never keeps
 * the previous user's style.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView

class LeaderboardAdapter(private val users: List<LeaderboardUser>) :
    RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder>() {

    /**
     * Looks up the four child views once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    class LeaderboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRank: TextView = itemView.findViewById(R.id.tvRank)
        val ivProfile: ShapeableImageView = itemView.findViewById(R.id.ivSmallProfile)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvScore: TextView = itemView.findViewById(R.id.tvScore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaderboardViewHolder {
        // With attachToRoot false, the parent supplies layout params and RecyclerView adds the row
        // itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return LeaderboardViewHolder(view)
    }

    override fun onBindViewHolder(holder: LeaderboardViewHolder, position: Int) {
        val user = users[position]
        // The offset matches the three users removed for the podium: position 0 shows 4, position
        // 5 shows 9.
        holder.tvRank.text = (position + 4).toString()
        holder.tvName.text = user.name
        
        // Apply gold color for premium users in rankings 4+
        if (user.isPremium) {
            holder.tvName.setTextColor(android.graphics.Color.parseColor("#D4AF37"))
            holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            // Default color for non-premium
            holder.tvName.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_heavy))
            holder.tvName.setTypeface(null, android.graphics.Typeface.NORMAL)
        }
        
        // The score is truncated to an integer and has no "pts" suffix, unlike the podium.
        holder.tvScore.text = user.totalScore.toInt().toString()

        // Glide cancels any earlier request on a reused ImageView, so a recycled row does not show
        // the previous user's photo.
        Glide.with(holder.itemView.context)
            .load(user.photoUrl)
            .circleCrop()
            .placeholder(R.drawable.ic_profile)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.ivProfile)
    }

    override fun getItemCount(): Int = users.size
}
