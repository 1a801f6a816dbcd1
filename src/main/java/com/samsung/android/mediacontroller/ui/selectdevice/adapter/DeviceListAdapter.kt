/*
 * Shows a wearable list of media devices: a title row followed by one card per device, each with
 * name, app icon, track or app text, a play/pause button and a circular position slider.
 * updateDeviceList rebuilds cardList from DeviceData and keeps the old rows in prevCardList.
 * DeviceDiffCallback then turns each difference into a list of CHANGED_* codes, which the payload
 * onBindViewHolder applies field by field instead of rebinding the whole card. Sliders of playing
 * devices are registered in progressBarMap, and one shared intervalTimer advances them all between
 * updates and stops once the map is empty. Ambient mode, switched by onEnterAmbient and
 * onExitAmbient, rebinds every row without animations, sliders, app icons or marquee focus.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.progressbar.widget.SeslwProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.SeslwWearableRecyclerViewItemInterface
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.i.ScreenUtil
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.time.IntervalTimer
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceAnalytics
import com.samsung.android.mediacontroller.ui.selectdevice.model.DeviceData
import com.samsung.android.mediacontroller.ui.view.MarqueeEnabledTextView

/**
 * Serves a title view type and a device view type from the single cardList. It also implements
 * SeslwWearableRecyclerViewItemInterface, answering sticky type 0 and no resizing for every
 * position.
 */
class DeviceListAdapter(
    private val context: Context,
    lifecycle: Lifecycle?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    SeslwWearableRecyclerViewItemInterface {

    /**
     * Receives row taps with rowTapped true and play/pause taps with false, together with the
     * card's control target type.
     */
    interface OnDeviceClickListener {
        fun onDeviceSelected(rowTapped: Boolean, type: ControlTargetType?)
    }

    private val logger = Logger("SelectDeviceAdapter")
    /**
     * Set only by onEnterAmbient and onExitAmbient and read during every bind, so a change takes
     * effect through the notifyDataSetChanged those methods call.
     */
    private var isAmbientMode = false

    /**
     * Current rows in display order, where the index equals the adapter position; getItemCount,
     * getItemViewType and both onBindViewHolder overloads read it directly.
     */
    private val cardList by lazy { ArrayList<DeviceCardInfo>() }
    /**
     * Snapshot of cardList taken before the last rebuild; DeviceDiffCallback reads it as the old
     * list.
     */
    private val prevCardList by lazy { ArrayList<DeviceCardInfo>() }
    /**
     * Although declared lazy, it is created during construction because the init block registers
     * its tick listener.
     */
    private val intervalTimer by lazy { IntervalTimer(INTERVAL_UPDATE_PROGRESS, lifecycle) }
    /**
     * Keyed by getDeviceKey and holding the slider of each card whose position is being advanced;
     * updatePosition adds entries, and resetPosition and onViewDetachedFromWindow remove them.
     */
    private val progressBarMap by lazy { HashMap<String, SeslwProgressBar>() }
    private val analytics by lazy { SelectDeviceAnalytics() }

    private var listener: OnDeviceClickListener? = null

    init {
        // Each tick adds the timer interval to every registered slider still below its max, so
        // with a 750 interval a slider at 45000 moves to 45750 until the next updatePosition
        // resets it. An empty map stops the timer from inside its own tick.
        intervalTimer.addOnTickListener {
            if (progressBarMap.isEmpty()) {
                intervalTimer.stop()
            }
            progressBarMap.asSequence().forEach { (_, progressBar) ->
                if (progressBar.progress < progressBar.max) {
                    progressBar.progress += intervalTimer.intervalMillis.toInt()
                }
            }
        }
    }

    /**
     * Binds the play/pause button, description text, slider and accessibility text of a
     * SESSION_EXIST card. isAnimContinue is true only on payload binds, where the state change is
     * animated with the holder's transition drawable; full binds and ambient mode set the static
     * icon instead. A playing card shows the track name, pause icon and running slider, while a
     * paused card shows the app name, play icon and hidden slider.
     */
    private fun setViewsForPlayingState(
        holder: DeviceViewHolder,
        info: DeviceCardInfo,
        isAnimContinue: Boolean
    ) {
        logger.debug("setViewsForPlayingStateChanged isPlaying: ${info.isPlaying}")

        holder.playingStatusView.isEnabled = true
        holder.playingStatusView.alpha = 1.0f
        // The click reads info.isPlaying at tap time rather than bind time and logs analytics with
        // that pre-tap value. Only the play branch stores the control target type in
        // MediaControlPreferences.
        holder.playingStatusView.setOnClickListener {
            val isPlaying = info.isPlaying
            if (isPlaying) {
                info.mediaBackend?.sendPause()
            } else {
                info.mediaBackend?.sendPlay()
                MediaControlPreferences.setCurrentControlTargetType(info.controlTargetType)
            }
            // Passes rowTapped = false to mark a play/pause tap. Tapping the whole row passes true.
            listener?.onDeviceSelected(false, info.controlTargetType)
            info.mediaControlInfo?.let { analytics.logPlayPause(isPlaying, it) }
        }

        if (info.isPlaying) {
            setTextIfChanged(holder.descriptionView, info.trackName)
            if (isAnimContinue && !isAmbientMode) {
                holder.playingStatusView.setImageDrawable(holder.playToPauseDrawable)
                holder.playToPauseDrawable?.start()
            } else {
                holder.playingStatusView.setImageResource(R.drawable.ic_media_pause)
            }
            holder.playingStatusView.contentDescription =
                "${getDeviceName(info)} ," + getStringById(R.string.pause_text)
            updatePosition(holder, info)
            holder.accessibilityOverlay.contentDescription =
                "${getDeviceName(info)}, ${info.trackName}, " + getStringById(R.string.sr_playing_text)
        } else {
            setTextIfChanged(holder.descriptionView, info.appName)
            if (isAnimContinue && !isAmbientMode) {
                holder.playingStatusView.setImageDrawable(holder.pauseToPlayDrawable)
                holder.pauseToPlayDrawable?.start()
            } else {
                holder.playingStatusView.setImageResource(R.drawable.ic_media_play)
            }
            holder.playingStatusView.contentDescription =
                "${getDeviceName(info)} ," + getStringById(R.string.play_text)
            resetPosition(holder, info)
            holder.accessibilityOverlay.contentDescription =
                "${getDeviceName(info)}, ${info.appName}, " + getStringById(R.string.sr_not_playing_text)
        }
    }

    /**
     * Shows and registers the slider only when both position and duration are positive. For
     * example, position 30000 of duration 180000 gives max 180000 and progress 30000 and starts
     * the timer. Zero or negative values, as well as ambient mode, fall through to resetPosition.
     */
    private fun updatePosition(holder: DeviceViewHolder, info: DeviceCardInfo) {
        if (isAmbientMode) {
            resetPosition(holder, info)
            return
        }
        val currPosition = info.position
        val duration = info.duration
        logger.debug("change position [ $currPosition / $duration ]")

        if (currPosition > 0 && duration > 0) {
            holder.circularSlider.isEnabled = true
            holder.circularSlider.max = duration.toInt()
            holder.circularSlider.progress = currPosition.toInt()
            holder.circularSlider.visibility = View.VISIBLE
            // Registration is what lets the tick listener keep moving this slider; a second card
            // with the same key replaces the earlier entry.
            progressBarMap[getDeviceKey(info)] = holder.circularSlider
            intervalTimer.start()
        } else {
            resetPosition(holder, info)
        }
    }

    /**
     * Hides and unregisters this card's slider. The timer stops only when no card is left
     * registered, so other playing cards keep advancing.
     */
    private fun resetPosition(holder: DeviceViewHolder, info: DeviceCardInfo) {
        holder.circularSlider.visibility = View.INVISIBLE
        progressBarMap.remove(getDeviceKey(info))
        if (progressBarMap.isEmpty()) {
            intervalTimer.stop()
        }
    }

    /**
     * Spoken name for accessibility text: fixed strings for REMOTE and LOCAL, otherwise
     * info.deviceName, or an empty string when that is null.
     */
    private fun getDeviceName(info: DeviceCardInfo): String {
        return when (info.controlTargetType) {
            ControlTargetType.REMOTE -> getStringById(R.string.sr_phone_text)
            ControlTargetType.LOCAL -> getStringById(R.string.sr_watch_text)
            else -> info.deviceName ?: ""
        }
    }

    /**
     * Joins type and name with no separator, so REMOTE with name "Tab" gives "REMOTETab", and a
     * null deviceName puts the text "null" into the key.
     */
    private fun getDeviceKey(info: DeviceCardInfo): String {
        return "${info.controlTargetType}${info.deviceName}"
    }

    private fun getStringById(id: Int) = context.getString(id)

    /**
     * Visible name: REMOTE and LOCAL use the same fixed strings as getDeviceName, while other
     * types read the holder's deviceData display name rather than the card's deviceName.
     */
    private fun bindDeviceName(holder: DeviceViewHolder, controlTargetType: ControlTargetType) {
        when (controlTargetType) {
            ControlTargetType.REMOTE -> {
                setTextIfChanged(holder.nameView, getStringById(R.string.sr_phone_text))
            }
            ControlTargetType.LOCAL -> {
                setTextIfChanged(holder.nameView, getStringById(R.string.sr_watch_text))
            }
            else -> {
                setTextIfChanged(holder.nameView, holder.deviceData?.mediaControlInfo?.displayName ?: "")
            }
        }
    }

    /**
     * Assigns only when the text differs, with TextUtils.equals treating two nulls as equal, so
     * repeated payload binds leave unchanged text untouched.
     */
    private fun setTextIfChanged(textView: MarqueeEnabledTextView, newText: String?) {
        if (!TextUtils.equals(textView.text, newText)) {
            textView.text = newText
        }
    }

    /**
     * A title of exactly one space gets the subtitle top margin, and any other title gets the
     * list-header margin. The margin is changed only for FrameLayout.LayoutParams; other params
     * are reassigned unchanged. Exceptions are printed, and the title text stays set.
     */
    private fun bindTitle(holder: TitleViewHolder, title: String) {
        holder.titleView.text = title
        try {
            if (" " == title) {
                val params = holder.titleView.layoutParams
                if (params is FrameLayout.LayoutParams) {
                    params.topMargin = context.resources.getDimensionPixelOffset(
                        R.dimen.select_device_subtitle_start_margin
                    )
                }
                holder.titleView.layoutParams = params
            } else {
                val params = holder.titleView.layoutParams
                if (params is FrameLayout.LayoutParams) {
                    params.topMargin = context.resources.getDimensionPixelOffset(
                        R.dimen.list_header_margin_top
                    )
                }
                holder.titleView.layoutParams = params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null appIcon sets the icon view to GONE rather than leaving an empty slot.
     */
    private fun bindDeviceIcon(holder: DeviceViewHolder, info: DeviceCardInfo) {
        if (info.appIcon != null) {
            holder.appIconView.setImageBitmap(info.appIcon)
            holder.appIconView.visibility = View.VISIBLE
        } else {
            holder.appIconView.visibility = View.GONE
        }
    }

    /**
     * Binds everything that depends on mediaStatus, in a fixed order. Common resets for
     * non-INVALID and non-SESSION_EXIST states come first, then a per-status branch that also
     * yields the accessibility text. The visibility, accessibility and ambient overrides come last
     * so they win over the branch.
     */
    private fun bindDeviceStatus(
        holder: DeviceViewHolder,
        info: DeviceCardInfo,
        isAnimContinue: Boolean
    ) {
        bindDeviceName(holder, info.controlTargetType)
        bindDeviceIcon(holder, info)
        // Every state except INVALID hides the loading spinner and makes the row tappable; the
        // INVALID branch below disables the row again.
        if (info.mediaStatus != ErrorType.INVALID) {
            holder.progressBar.visibility = View.GONE
            holder.itemView.isEnabled = true
        }
        // Any state without a session gets a disabled play button at 40% alpha and a hidden
        // slider; for SESSION_EXIST, setViewsForPlayingState enables the button instead.
        if (info.mediaStatus != ErrorType.SESSION_EXIST) {
            holder.playingStatusView.isEnabled = false
            holder.playingStatusView.alpha = 0.4f
            holder.playingStatusView.contentDescription =
                "${getDeviceName(info)}, " + getStringById(R.string.play_text)

            // Under TalkBack an empty listener is kept on the button; otherwise the listener is
            // cleared.
            if (ScreenUtil.isEnabledTalkBack(context)) {
                holder.playingStatusView.setOnClickListener {}
            } else {
                holder.playingStatusView.setOnClickListener(null)
            }
            holder.circularSlider.visibility = View.INVISIBLE
        }

        // text is empty for SESSION_EXIST and unhandled statuses; only the accessibility block
        // below reads it, and only for NOT_CONNECTED, INVALID, NO_MEDIA_APPS and NO_SESSION_INFO.
        val text = when (info.mediaStatus) {
            ErrorType.INVALID -> {
                // Outside ambient mode, INVALID shows a spinner in place of the name and
                // description; in ambient mode the spinner is dropped and both texts stay visible.
                if (!isAmbientMode) {
                    holder.progressBar.visibility = View.VISIBLE
                    holder.nameView.visibility = View.INVISIBLE
                    holder.descriptionView.visibility = View.INVISIBLE
                } else {
                    holder.progressBar.visibility = View.GONE
                    holder.nameView.visibility = View.VISIBLE
                    holder.descriptionView.visibility = View.VISIBLE
                }
                holder.itemView.isEnabled = false
                // For INVALID the description view is not updated, so this string only feeds the
                // accessibility text.
                getStringById(R.string.no_information)
            }
            ErrorType.NOT_CONNECTED -> {
                holder.appIconView.visibility = View.GONE
                getStringById(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB).also {
                    setTextIfChanged(holder.descriptionView, it)
                    holder.playingStatusView.setImageResource(R.drawable.ic_media_play)
                }
            }
            ErrorType.NO_MEDIA_APPS -> {
                holder.appIconView.visibility = View.GONE
                getStringById(R.string.no_information).also {
                    setTextIfChanged(holder.descriptionView, it)
                    holder.playingStatusView.setImageResource(R.drawable.ic_media_play)
                }
            }
            ErrorType.NO_SESSION_INFO -> {
                holder.appIconView.visibility = View.GONE
                getStringById(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB).also {
                    setTextIfChanged(holder.descriptionView, it)
                    holder.playingStatusView.setImageResource(R.drawable.ic_media_play)
                }
            }
            // NO_TRACK_INFO is the only error state that keeps the app icon and shows the app
            // name. It writes its own accessibility text because the later when-block skips it.
            ErrorType.NO_TRACK_INFO -> {
                holder.appIconView.visibility = View.VISIBLE
                info.appName.also {
                    setTextIfChanged(holder.descriptionView, it)
                    holder.playingStatusView.setImageResource(R.drawable.ic_media_play)
                    holder.accessibilityOverlay
                        .contentDescription = "${getDeviceName(info)}, ${info.appName}, " +
                            getStringById(R.string.sr_not_playing_text)
                }
            }
            ErrorType.SESSION_EXIST -> {
                // Yields an empty string so the accessibility when-block leaves the text that
                // setViewsForPlayingState wrote.
                setViewsForPlayingState(holder, info, isAnimContinue)
                ""
            }
            else -> ""
        }

        // Restores the name and description that an earlier INVALID bind of the same recycled
        // holder may have hidden.
        if (info.mediaStatus != ErrorType.INVALID) {
            holder.nameView.visibility = View.VISIBLE
            holder.descriptionView.visibility = View.VISIBLE
        }

        when (info.mediaStatus) {
            ErrorType.NOT_CONNECTED -> {
                holder.accessibilityOverlay.contentDescription =
                    "${getDeviceName(info)}, $text"
            }
            ErrorType.INVALID,
            ErrorType.NO_MEDIA_APPS,
            ErrorType.NO_SESSION_INFO -> {
                holder.accessibilityOverlay.contentDescription =
                    "${getDeviceName(info)}, $text, " +
                        getStringById(R.string.sr_not_playing_text)
            }
            else -> {
            }
        }

        // With TalkBack on, the overlay takes row taps and repeats the row click set in
        // bindDevice; with it off, the overlay is GONE and itemView handles taps.
        if (ScreenUtil.isEnabledTalkBack(context)) {
            holder.accessibilityOverlay.visibility = View.VISIBLE
            holder.accessibilityOverlay.setOnClickListener {
                listener?.onDeviceSelected(true, info.controlTargetType)
                info.mediaControlInfo?.let { mediaInfo -> analytics.logSelection(mediaInfo) }
            }
        } else {
            holder.accessibilityOverlay.visibility = View.GONE
        }

        // Applied last so that ambient mode hides the icon even where a branch above made it
        // visible.
        if (isAmbientMode) {
            holder.appIconView.visibility = View.GONE
        }
    }

    /**
     * Full bind of a device card: the row click, all status views without animation, then marquee
     * focus, which is off in ambient mode.
     */
    private fun bindDevice(holder: DeviceViewHolder, info: DeviceCardInfo) {
        holder.itemView.setOnClickListener {
            listener?.onDeviceSelected(true, info.controlTargetType)
            info.mediaControlInfo?.let { mediaInfo -> analytics.logSelection(mediaInfo) }
        }

        bindDeviceStatus(holder, info, false)

        holder.nameView.setForceFocus(!isAmbientMode)
        holder.descriptionView.setForceFocus(!isAmbientMode)

        if (isAmbientMode) { // re-apply the current text of both views
            holder.nameView.text = holder.nameView.text
            holder.descriptionView.text = holder.descriptionView.text
        }
    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * Rows with an empty title are devices and all others are titles. A position past the end
     * returns 0, which onCreateViewHolder treats as a title row.
     */
    override fun getItemViewType(position: Int): Int {
        if (cardList.size <= position) return 0
        val isDevice = cardList[position].title.isEmpty()
        return if (isDevice) VIEW_TYPE_DEVICE else VIEW_TYPE_TITLE
    }

    /**
     * Full bind without payloads; out-of-range positions are ignored.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (cardList.size <= position) return
        when (holder) {
            is DeviceViewHolder -> {
                val info: DeviceCardInfo = cardList[position]
                bindDevice(holder, info)
            }
            is TitleViewHolder -> {
                bindTitle(holder, cardList[position].title)
            }
        }
    }

    /**
     * Any view type other than VIEW_TYPE_DEVICE, including 0, inflates a title row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_DEVICE) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.device_status_item, viewGroup, false)
            DeviceViewHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.select_device_item_title, viewGroup, false)
            TitleViewHolder(view)
        }
    }

    override fun seslwGetStickyType(position: Int): Int {
        return 0
    }

    override fun seslwIsResizeEnabled(position: Int): Boolean {
        return false
    }

    /**
     * Handles only device holders whose deviceData has mediaControlInfo, and removes the
     * progressBarMap entry keyed by its displayName.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder !is DeviceViewHolder) {
            return
        }
        val deviceData = holder.deviceData
        if (deviceData?.mediaControlInfo == null) {
            return
        }
        deviceData.mediaControlInfo?.displayName?.let {
            progressBarMap.remove(it)
        }
    }

    /**
     * Rebinds every row without payloads, so each device card goes through bindDevice and drops
     * animations, sliders and app icons.
     */
    fun onEnterAmbient() {
        logger.debug("onEnterAmbient")
        isAmbientMode = true
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row the same way, restoring the views that ambient mode suppressed.
     */
    fun onExitAmbient() {
        logger.debug("onExitAmbient")
        isAmbientMode = false
        notifyDataSetChanged()
    }

    fun setListener(listener: OnDeviceClickListener?) {
        this.listener = listener
    }

    /**
     * Each call adds the title row first, then one card per DeviceData in the given order. The
     * first fill, with an empty snapshot, uses notifyDataSetChanged; later calls compute a diff so
     * that unchanged cards are not rebound and changed ones receive payloads. cardList is never
     * empty after the title row is added, so the branch depends only on whether prevCardList is
     * empty.
     */
    fun updateDeviceList(newDeviceDataList: ArrayList<DeviceData>) {
        // The previous contents are snapshotted before rebuilding because diffCallback compares
        // prevCardList with cardList.
        prevCardList.clear()
        prevCardList.addAll(cardList)
        cardList.clear()

        val titleCardInfo = DeviceCardInfo(getStringById(R.string.page_title_select_device))
        cardList.add(titleCardInfo)
        for (deviceData in newDeviceDataList) {
            cardList.add(
                DeviceCardInfo(deviceData.mediaControlInfo, deviceData.mediaControlBackend)
            )
        }
        if (prevCardList.isEmpty() && cardList.isNotEmpty()) {
            notifyDataSetChanged()
        } else {
            val result = DiffUtil.calculateDiff(diffCallback)
            result.dispatchUpdatesTo(this)
        }
    }

    /**
     * An inner-class instance, so every diff reads the adapter's current prevCardList and
     * cardList.
     */
    private val diffCallback = DeviceDiffCallback()

    /**
     * Partial bind used by DiffUtil dispatches. A holder whose name text is still empty has never
     * been fully bound, so it gets bindDevice regardless of payloads, and an empty payload list
     * also means a full bind. Otherwise each payload is one ArrayList of CHANGED_* codes from
     * getChangePayload, applied in list order.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (cardList.size <= position) return

        when (holder) {
            is TitleViewHolder -> {
                bindTitle(holder, cardList[position].title)
            }
            is DeviceViewHolder -> {
                val info = cardList.getOrNull(position) ?: return
                logger.verbose("onBindViewHolder / mIsAmbientMode : $isAmbientMode")

                // Title rows are never updated through a device holder.
                if (info.title.isNotEmpty()) {
                    return
                }

                if (TextUtils.isEmpty(holder.nameView.text)) {
                    logger.verbose("full changed by deviceName from ${info.controlTargetType} / mIsAmbientMode : $isAmbientMode")
                    bindDevice(holder, info)
                    return
                }

                if (payloads.isEmpty()) {
                    logger.verbose("full changed to ${info.controlTargetType}")
                    bindDevice(holder, info)
                    return
                }

                for (payload in payloads) {
                    (payload as ArrayList<Int>).forEach {
                        logger.verbose("payload changed : ${describeChangedField(it)} from ${info.controlTargetType}")
                        // CHANGED_DEVICE_STATUS rebinds the status with animation enabled; for
                        // SESSION_EXIST this also runs setViewsForPlayingState, so a list holding
                        // both status and playing codes updates those views twice.
                        when (it) {
                            CHANGED_DEVICE_NAME -> bindDeviceName(
                                holder,
                                info.controlTargetType
                            )
                            CHANGED_DEVICE_STATUS -> bindDeviceStatus(
                                holder,
                                info,
                                true
                            )
                            CHANGED_APP_ICON -> bindDeviceIcon(holder, info)
                            CHANGED_APP_NAME -> setTextIfChanged(
                                holder.descriptionView,
                                info.appName
                            )
                            CHANGED_PLAYING_STATUS -> {
                                setViewsForPlayingState(holder, info, true)
                            }
                            CHANGED_SONG_TITLE -> setTextIfChanged(
                                holder.descriptionView,
                                info.trackName
                            )
                            CHANGED_POSITION -> updatePosition(holder, info)
                        }
                    }
                }
            }
        }
    }

    /**
     * Log label for a payload code; any unknown code prints FULL_CHANGED.
     */
    private fun describeChangedField(code: Int) = when(code) {
        CHANGED_DEVICE_NAME -> "CHANGED_DEVICE_NAME"
        CHANGED_DEVICE_STATUS -> "CHANGED_DEVICE_STATUS"
        CHANGED_APP_ICON -> "CHANGED_APP_ICON"
        CHANGED_APP_NAME -> "CHANGED_APP_NAME"
        CHANGED_PLAYING_STATUS -> "CHANGED_PLAYING_STATUS"
        CHANGED_SONG_TITLE -> "CHANGED_SONG_TITLE"
        CHANGED_POSITION -> "CHANGED_POSITION"
        else -> "FULL_CHANGED"
    }

    /**
     * Two cards are the same item when their control target type and deviceName match, with two
     * null names counting as equal, so a device keeps its row while its status changes.
     */
    private inner class DeviceDiffCallback : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return prevCardList.size
        }

        override fun getNewListSize(): Int {
            return cardList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val prevInfo = prevCardList[oldItemPosition]
            val newInfo = cardList[newItemPosition]
            return prevInfo.controlTargetType == newInfo.controlTargetType &&
                TextUtils.equals(prevInfo.deviceName, newInfo.deviceName)
        }

        /**
         * Builds codes in a fixed order: the session-dependent codes only when the new status is
         * SESSION_EXIST, then name and status changes for any status. For example, a card that
         * goes from paused to playing with a new track and position gives CHANGED_POSITION,
         * CHANGED_SONG_TITLE and CHANGED_PLAYING_STATUS. An empty list means nothing tracked
         * changed.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val changedList = ArrayList<Int>()
            val prevInfo = prevCardList[oldItemPosition]
            val newInfo = cardList[newItemPosition]

            if (newInfo.mediaStatus == ErrorType.SESSION_EXIST) {
                // Position and track changes count only while the card is playing, and app-name
                // changes only while it is paused, matching which text setViewsForPlayingState
                // shows.
                if (prevInfo.position != newInfo.position && newInfo.isPlaying) {
                    changedList.add(CHANGED_POSITION)
                }
                if (!TextUtils.equals(prevInfo.appName, newInfo.appName) && !newInfo.isPlaying) {
                    changedList.add(CHANGED_APP_NAME)
                }
                // Reports an icon that appears; a non-null old icon is compared with
                // Bitmap.sameAs, which checks dimensions, config and pixel data.
                if ((prevInfo.appIcon == null && newInfo.appIcon != null) ||
                    (prevInfo.appIcon != null && !prevInfo.appIcon!!.sameAs(newInfo.appIcon))
                ) {
                    changedList.add(CHANGED_APP_ICON)
                }
                if (!TextUtils.equals(prevInfo.trackName, newInfo.trackName) && newInfo.isPlaying) {
                    changedList.add(CHANGED_SONG_TITLE)
                }
                if (prevInfo.isPlaying != newInfo.isPlaying && newInfo.mediaStatus == ErrorType.SESSION_EXIST) {
                    changedList.add(CHANGED_PLAYING_STATUS)
                }
            }

            if (!TextUtils.equals(prevInfo.deviceName, newInfo.deviceName)) {
                changedList.add(CHANGED_DEVICE_NAME)
            }

            if (prevInfo.mediaStatus != newInfo.mediaStatus) {
                changedList.add(CHANGED_DEVICE_STATUS)
            }

            return changedList
        }

        /**
         * Derived from the payload so both methods agree: contents match exactly when no code is
         * produced.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val change = getChangePayload(oldItemPosition, newItemPosition)
            return (change is ArrayList<*>) && change.isEmpty()
        }
    }

    companion object {
        /**
         * 50 × 15 = 750, passed to IntervalTimer as its interval.
         */
        private const val INTERVAL_UPDATE_PROGRESS = 50L * 15

        /**
         * Both differ from 0, which getItemViewType returns for out-of-range positions.
         */
        private const val VIEW_TYPE_TITLE = 1
        private const val VIEW_TYPE_DEVICE = 2

        /**
         * Payload codes produced by getChangePayload; they only need to be distinct, and
         * describeChangedField maps them back to names for logging.
         */
        private const val CHANGED_DEVICE_NAME = 1
        private const val CHANGED_DEVICE_STATUS = 2
        private const val CHANGED_SONG_TITLE = 3
        private const val CHANGED_APP_NAME = 4
        private const val CHANGED_APP_ICON = 5
        private const val CHANGED_PLAYING_STATUS = 6
        private const val CHANGED_POSITION = 7
    }
}
