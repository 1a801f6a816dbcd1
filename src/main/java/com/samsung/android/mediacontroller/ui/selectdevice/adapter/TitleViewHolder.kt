/*
 * Holds the single title text view of a header row, found once by id.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.mediacontroller.R

class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.title)
}
