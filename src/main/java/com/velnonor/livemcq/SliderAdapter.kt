/*
 * Shows a list of banners as image pages in a RecyclerView. Each banner's image is loaded by Glide
 * with a centre crop, and a tap on it passes that banner to the click callback.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class SliderAdapter(
    private val banners: List<Banner>,
    private val onBannerClick: (Banner) -> Unit
) : RecyclerView.Adapter<SliderAdapter.SliderViewHolder>() {

    /**
     * The image view is looked up once per inflated view, so later binds reuse it.
     */
    class SliderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.ivSliderImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slider_image, parent, false)
        return SliderViewHolder(view)
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        val banner = banners[position]
        Glide.with(holder.itemView.context)
            .load(banner.imageUrl)
            .transform(CenterCrop()) 
            .into(holder.imageView)

        // The listener is set again on every bind, so a recycled view reports the banner now bound
        // to it and not an earlier one.
        holder.imageView.setOnClickListener { onBannerClick(banner) }
    }

    override fun getItemCount(): Int = banners.size
}
