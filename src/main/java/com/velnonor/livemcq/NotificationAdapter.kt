/*
 * Binds each Notification from the activity's shared list into an item_notification row. If a
 * notification has an image, Glide loads it twice: once as a center-cropped icon and once as a
 * larger picture with rounded corners, both behind a spinning placeholder. Without an image, the
 * row gets a letter avatar whose color is derived from the first letter of the title. Timestamps
 * are shown as relative time. The adapter only reads the list; the caller changes it and then
 * calls notify.
 */
package com.velnonor.livemcq

import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView

class NotificationAdapter(private val notifications: List<Notification>) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    // 8 background colors for avatar placeholders
    private val avatarColors = listOf(
        "#4F46E5", "#0891B2", "#059669", "#D97706",
        "#DC2626", "#7C3AED", "#DB2777", "#0369A1"
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = notifications[position]
        holder.title.text = notification.title
        holder.message.text = notification.message

        // Null and empty image strings both count as no image.
        val hasImage = !notification.image.isNullOrEmpty()

        if (hasImage) {
            // ── Has image: show ivIconImage, hide letter card ──
            holder.cvLetterIcon.visibility = View.GONE
            holder.ivIconImage.visibility = View.VISIBLE

            // One animated drawable serves as the placeholder for both image loads below.
            val circularProgressDrawable = CircularProgressDrawable(holder.itemView.context).apply {
                strokeWidth = 6f
                centerRadius = 40f
                setColorSchemeColors(ContextCompat.getColor(holder.itemView.context, R.color.primaryColor))
                start()
            }

            // Load icon image
            Glide.with(holder.itemView.context)
                .load(notification.image)
                .placeholder(circularProgressDrawable)
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .transform(CenterCrop())
                .into(holder.ivIconImage)

            // Custom image with rounded corners
            holder.customImage.visibility = View.VISIBLE
            Glide.with(holder.itemView.context)
                .load(notification.image)
                .placeholder(circularProgressDrawable)
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .transform(CenterCrop(), RoundedCorners(16))
                .into(holder.customImage)
        } else {
            // ── No image: hide ivIconImage, show letter card ──
            holder.ivIconImage.visibility = View.GONE
            holder.cvLetterIcon.visibility = View.VISIBLE

            // Hide the custom image
            holder.customImage.visibility = View.GONE

            // First letter of title, uppercase
            val letter = (notification.title?.firstOrNull()?.uppercaseChar() ?: 'N').toString()
            holder.tvLetterIcon.text = letter

            // Consistent background color per notification based on letter
            val colorIndex = letter[0].code % avatarColors.size
            holder.cvLetterIcon.setCardBackgroundColor(Color.parseColor(avatarColors[colorIndex]))
        }

        // Relative time format
        notification.timestamp?.let {
            // The span is measured from the current time in milliseconds, with minutes as the
            // smallest unit reported.
            val relativeTime = DateUtils.getRelativeTimeSpanString(
                it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
            )
            holder.time.text = relativeTime
        }
    }

    override fun getItemCount(): Int = notifications.size

    /**
     * Looks up every row view once when the holder is created, so binding only has to set values.
     */
    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvNotificationTitle)
        val message: TextView = view.findViewById(R.id.tvNotificationMessage)
        val time: TextView = view.findViewById(R.id.tvNotificationTime)
        val customImage: ImageView = view.findViewById(R.id.ivNotificationCustomImage)
        val cvLetterIcon: MaterialCardView = view.findViewById(R.id.cvLetterIcon)
        val tvLetterIcon: TextView = view.findViewById(R.id.tvLetterIcon)
        val ivIconImage: ShapeableImageView = view.findViewById(R.id.ivIconImage)
    }
}
