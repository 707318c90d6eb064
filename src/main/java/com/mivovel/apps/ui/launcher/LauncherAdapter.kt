/*
 * Shows a list of apps in a RecyclerView with one header row at position 0, so adapter position p
 * maps to items[p - 1]. getItemViewType, onBindViewHolder and getItemCount all follow this offset,
 * and the first two rely on isHeader. The header is inflated from its own layout and is never
 * bound. Each app row loads its icon through Glide. A tap goes to the click listener and a long
 * press sends the package name to onLongClickItemUnInstaller.
 */
package com.mivovel.apps.ui.launcher

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mivovel.apps.R
import com.mivovel.apps.model.AppInfo
import com.mivovel.apps.utils.scaleCenterView

class LauncherAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_VIEW_TYPE_HEADER = 0
        const val ITEM_VIEW_TYPE_ITEM = 1
    }

    /**
     * Set through setOnClickItemListener. While it is null, a tap only runs the scale animation.
     */
    private var itemClickListener: ((AppInfo) -> Unit)? = null
    /**
     * Gets the package name of the long-pressed app. The long press is still consumed when this is
     * null.
     */
    var onLongClickItemUnInstaller: ((String) -> Unit)? = null
    /**
     * Assigning a new list does not refresh the view by itself. Its indices are shifted by one
     * against adapter positions because of the header.
     */
    var items: List<AppInfo> = arrayListOf()


    fun setOnClickItemListener(listener: (AppInfo) -> Unit) {
        itemClickListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) {
            ITEM_VIEW_TYPE_HEADER
        } else {
            ITEM_VIEW_TYPE_ITEM
        }
    }

    class AppInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up on first access and then cached for the life of this holder.
         */
        val icon: ImageView by lazy { view.findViewById<ImageView>(R.id.ivIcon) }
        val name: TextView by lazy { view.findViewById<TextView>(R.id.tvName) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_header_adapter, parent, false)
            // An anonymous holder is enough because the header row has nothing to bind.
            object : RecyclerView.ViewHolder(view) {}
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.app_info_item_adapter, parent, false)
            AppInfoViewHolder(view)
        }
    }

    // One extra row for the header at position 0
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isHeader(position)) return
        // Position 3 shows items[2]. The header check above keeps position 0 from reading
        // items[-1].
        val item = items[position - 1]
        if (holder is AppInfoViewHolder) {
            holder.name.text = item.name
            Glide.with(holder.itemView.context)
                    .load(item.drawable)
                    .apply(RequestOptions()
                            .error(R.mipmap.ic_launcher)
                            .placeholder(R.mipmap.ic_launcher)
                            .centerCrop()
                            .transform(RoundedCorners(10)))
                    .into(holder.icon)
            // Listeners are set again on every bind, so a recycled row reports the item bound to
            // it now and not an earlier one.
            holder.itemView.setOnClickListener {
                scaleCenterView(it, 0.9f, 1f, 300)
                itemClickListener?.invoke(item)
            }

            holder.itemView.setOnLongClickListener {
                onLongClickItemUnInstaller?.invoke(item.packageName)
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return@setOnLongClickListener true
            }
        }
    }

    fun isHeader(position: Int): Boolean {
        return position == 0
    }

}
