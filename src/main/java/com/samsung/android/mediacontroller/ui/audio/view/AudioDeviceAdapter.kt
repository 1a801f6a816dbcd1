/*
 * Turns a diffed list of AudioDeviceData into header, footer and device rows, choosing each row's
 * layout from the item's viewType ordinal. Device rows report taps to the adapter, which passes
 * them on to the optional clickListener. Binding also copies each item's isLast flag onto its
 * holder so DividerItemDecoration can skip that row. Header and footer holders mark themselves
 * special, which the background and corner decorations use. The two seslw overrides tell the
 * wearable list which rows are sticky and which can resize.
 */
package com.samsung.android.mediacontroller.ui.audio.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.wear.widget.SeslwWearableRecyclerViewItemInterface
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceData
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceViewType

/**
 * The adapter is itself the DeviceClickListener handed to every device row, so holders never touch
 * the nullable outer listener; when clickListener is null, clicks are simply dropped.
 */
class AudioDeviceAdapter(
    private val clickListener: DeviceClickListener?,
    diffCallback: DiffUtil.ItemCallback<AudioDeviceData>
) : ListAdapter<AudioDeviceData, BaseDeviceViewHolder>(diffCallback), DeviceClickListener,
    SeslwWearableRecyclerViewItemInterface {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseDeviceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the header or footer ordinal gets a device row, including the 0
        // returned for an item with no data.
        return when {
            viewType == AudioDeviceViewType.AUDIO_DEVICE_VIEW_HEADER.ordinal -> {
                val view =
                    inflater.inflate(R.layout.audio_device_list_header_item, parent, false)
                HeaderViewHolder(view)
            }
            viewType == AudioDeviceViewType.AUDIO_DEVICE_VIEW_FOOTER.ordinal -> {
                val view =
                    inflater.inflate(R.layout.audio_device_list_footer_item, parent, false)
                FooterViewHolder(view)
            }
            else -> {
                val view =
                    inflater.inflate(R.layout.audio_device_list_item, parent, false)
                DeviceItemViewHolder(view, this)
            }
        }
    }

    /**
     * A null item or a null viewType maps to view type 0.
     */
    override fun getItemViewType(position: Int): Int = getItem(position)?.viewType?.ordinal ?: 0

    override fun onBindViewHolder(holder: BaseDeviceViewHolder, position: Int) {
        // isLastDevice is assigned on every bind, so a recycled holder is reset to false instead
        // of keeping an earlier row's value.
        getItem(position)?.let { holder.bind(it) }
        holder.isLastDevice = getItem(position)?.isLast == true
    }

    override fun onDeviceClick(device: AudioDeviceData?, isLongClick: Boolean) {
        clickListener?.onDeviceClick(device, isLongClick)
    }

    /**
     * Header rows return 0; every other row, and any position at or past itemCount, returns 2.
     */
    override fun seslwGetStickyType(position: Int) =
        if (position >= itemCount) {
            2
        } else {
            when (getItem(position)?.viewType) {
                AudioDeviceViewType.AUDIO_DEVICE_VIEW_HEADER -> 0
                else -> 2
            }
        }

    /**
     * Only plain device rows can resize; positions out of range return false.
     */
    override fun seslwIsResizeEnabled(position: Int) =
        position < itemCount && getItem(position)?.viewType == AudioDeviceViewType.AUDIO_DEVICE_VIEW_ITEM

    class DeviceItemViewHolder(
        itemView: View,
        private val itemClickListener: DeviceClickListener
    ) : BaseDeviceViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.text)
        private val subtitleView: TextView = itemView.findViewById(R.id.subtext)
        private val radioButton: RadioButton = itemView.findViewById(R.id.selected)

        /**
         * Assigned at the end of bind and read when the click happens, so a recycled row reports
         * the device it currently shows; it is null until the first bind.
         */
        private var device: AudioDeviceData? = null
        private var radioStateDescription = ""

        override fun bind(device: AudioDeviceData) {
            titleView.text = device.titleName
            // A subtitle appears only for an active Bluetooth device, showing its productName;
            // every other case clears the text and hides it.
            if (device.isActive) {
                radioButton.isChecked = true
                if (device.isBluetooth) {
                    subtitleView.text = device.productName
                    subtitleView.visibility = View.VISIBLE
                } else {
                    subtitleView.text = ""
                    subtitleView.visibility = View.GONE
                }
            } else {
                radioButton.isChecked = false
                subtitleView.text = ""
                subtitleView.visibility = View.GONE
            }
            // The long-click listener is set or cleared on each bind, because recycled holders
            // switch between Bluetooth and other devices.
            if (device.isBluetooth) {
                itemView.setOnLongClickListener {
                    itemClickListener.onDeviceClick(this@DeviceItemViewHolder.device, true)
                    true
                }
            } else {
                itemView.setOnLongClickListener(null)
            }
            // This is built after the radio state and subtitle are set, so it matches them; for an
            // inactive device the subtitle part is empty.
            titleView.contentDescription = "${radioButton.stateDescription}, ${device.titleName}, " +
                    "${subtitleView.text}, $radioStateDescription"
            this.device = device
        }

        /**
         * Runs after the property initializers, so titleView is ready; the single tap listener is
         * set once and reads device at click time.
         */
        init {
            itemView.setOnClickListener {
                itemClickListener.onDeviceClick(device, false)
            }
            radioStateDescription = titleView.context.getString(R.string.sr_radio_button)
        }
    }

    class HeaderViewHolder(itemView: View) : BaseDeviceViewHolder(itemView) {
        init {
            // Special rows get a background and rounded corners and no divider.
            isSpecial = true
        }
    }

    class FooterViewHolder(itemView: View) : BaseDeviceViewHolder(itemView) {
        init {
            isSpecial = true
        }
    }
}
