/*
 * Shows a list of AppInfo entries as rows with a name, a version label, an icon and an action
 * button. Each row's button and long press are tied to the item's newVersion and isInstaller
 * flags. The owner sets the two callback properties, and the adapter fires them with the row's
 * url, name or packageName. Rows are recycled, so every bind either sets or clears each listener.
 */
package com.mivovel.apps.ui.applocal

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.mivovel.apps.R
import com.mivovel.apps.model.AppInfo

class LocalAppAdapter : RecyclerView.Adapter<LocalAppAdapter.ViewHolder>(){

    /**
     * Assigning a new list redraws nothing until the owner calls notifyDataSetChanged, as the
     * activity does after each update.
     */
    var items : List<AppInfo> = emptyList()
    /**
     * Invoked with the item's url and, as fileName, the item's name.
     */
    var onClickDownloadListener : ((url : String, fileName : String) -> Unit)? = null
    var onLongClickItemUnInstaller : (( packageName : String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_app_installer, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.appVersion.text = "v.${item.version}"

        // The icon loads only when drawable is non-null.
        item.drawable?.let {
            Glide.with(holder.itemView.context).load(item.drawable).into(holder.appIcon)
        }


        if (item.newVersion) {
            holder.download.visibility = View.VISIBLE
            holder.download.setOnClickListener {
                onClickDownloadListener?.invoke(item.url, item.name)
            }

            // Here newVersion is already true, so only isInstaller picks the label: update text
            // for installer entries, download text for the rest.
            if (item.newVersion && item.isInstaller) {
                holder.download.setText(R.string.text_update_application)
            } else {
                holder.download.setText(R.string.text_download_application)
            }
        } else {
            // A recycled row that last showed an item with a newer version would otherwise keep
            // that item's click listener.
            holder.download.setOnClickListener(null)
            // INVISIBLE keeps the button's layout space, so rows stay the same shape.
            holder.download.visibility = View.INVISIBLE
        }

        if (item.isInstaller) {
            holder.itemView.setOnLongClickListener {
                onLongClickItemUnInstaller?.invoke(item.packageName)
                // Returning true consumes the long press so no normal click follows.
                return@setOnLongClickListener true
            }
        } else {
            // Clears a long-press listener left by a recycled installer row.
            holder.itemView.setOnLongClickListener(null)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each getter calls findViewById on every access; nothing is cached.
         */
        val name : TextView
            get() = itemView.findViewById(R.id.tvAppName)
        val appVersion : TextView
            get() = itemView.findViewById(R.id.tvAppVersion)
        val download : TextView
            get() = itemView.findViewById(R.id.tvDownload)
        val appIcon : ImageView
            get() = itemView.findViewById(R.id.ivAppIcon)
    }
}
