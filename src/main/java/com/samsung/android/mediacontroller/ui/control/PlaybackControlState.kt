/*
 * Turns a platform PlaybackState code and capability flags into three display states: the
 * play/pause button and the options for the previous and next slots. update is the only entry
 * point. It sets playState first, then skipState, and nextState reads the skipState just computed,
 * so that order matters. The getters return the last computed values, and all three are NONE
 * before the first update.
 */
package com.samsung.android.mediacontroller.ui.control

import android.media.session.PlaybackState
import com.samsung.android.mediacontroller.common.Config

class PlaybackControlState {

    enum class PlayState {
        NONE,  //No ui show
        PLAY,  //Play Button visible
        PAUSE  //Pause Button visible
    }

    enum class SkipType {
        NONE,  //No ui show
        PREVIOUS,  //Previous button permitted
        REWIND,  //Rewind permitted
        /**
         * Chosen for the previous slot when customCount is positive and neither prevAllowed nor
         * prevUnavailable holds.
         */
        CUSTOM_ZERO
    }

    enum class NextType {
        NONE,  //No ui show
        NEXT,  //Next button permitted
        FAST_FORWARD,  //Fast forward permitted
        /**
         * Next gets CUSTOM_ZERO when previous did not take it, and CUSTOM_ONE when previous holds
         * CUSTOM_ZERO and there are at least two custom actions.
         */
        CUSTOM_ZERO,
        CUSTOM_ONE
    }

    private var playState = PlayState.NONE
    private var skipState = SkipType.NONE
    private var nextState = NextType.NONE

    /**
     * Playing shows PAUSE, error and connecting show nothing, and buffering keeps the previous
     * value. Any other code shows PLAY.
     */
    private fun updatePlayState(playbackState: Int) {
        playState = when (playbackState) {
            PlaybackState.STATE_PLAYING -> PlayState.PAUSE
            PlaybackState.STATE_ERROR,
            PlaybackState.STATE_CONNECTING -> PlayState.NONE

            PlaybackState.STATE_BUFFERING -> playState
            else -> PlayState.PLAY
        }
    }

    private fun updateSkipState(
        prevAllowed: Boolean,
        nextAllowed: Boolean,
        seekSupported: Boolean,
        prevUnavailable: Boolean,
        nextUnavailable: Boolean,
        customCount: Int,
    ) {
        // Checked in priority order: prevAllowed wins even when prevUnavailable is also true, and
        // rewind is offered only when no custom action exists and the config flag is on.
        skipState = when {
            prevAllowed -> SkipType.PREVIOUS
            prevUnavailable -> SkipType.NONE
            customCount > 0 -> SkipType.CUSTOM_ZERO
            seekSupported && Config.ENABLE_LONG_CLICK_TO_FF_RW -> SkipType.REWIND
            else -> SkipType.NONE
        }

        val isCustomZero = skipState == SkipType.CUSTOM_ZERO

        // With nextAllowed and nextUnavailable false: customCount 2 and no previous gives
        // CUSTOM_ZERO and CUSTOM_ONE. customCount 1 gives CUSTOM_ZERO and then FAST_FORWARD or
        // NONE. prevAllowed with customCount 1 gives PREVIOUS and CUSTOM_ZERO.
        nextState = when {
            nextAllowed -> NextType.NEXT
            nextUnavailable -> NextType.NONE
            isCustomZero || customCount <= 0 ->
                if (isCustomZero && customCount > 1) {
                    NextType.CUSTOM_ONE
                } else {
                    if (seekSupported && Config.ENABLE_LONG_CLICK_TO_FF_RW)
                        NextType.FAST_FORWARD else NextType.NONE
                }

            else -> NextType.CUSTOM_ZERO
        }
    }

    fun getPlayState(): PlayState {
        return playState
    }

    fun getSkipState(): SkipType {
        return skipState
    }

    fun getNextState(): NextType {
        return nextState
    }

    /**
     * All arguments are needed on each call, since every state is recomputed from scratch except
     * buffering, which keeps the last play state.
     */
    fun update(
        playbackState: Int,
        prevAllowed: Boolean,
        nextAllowed: Boolean,
        seekSupported: Boolean,
        prevUnavailable: Boolean,
        nextUnavailable: Boolean,
        customCount: Int,
    ) {
        updatePlayState(playbackState)
        updateSkipState(prevAllowed, nextAllowed, seekSupported, prevUnavailable, nextUnavailable, customCount)
    }
}
