/*
 * Maps the watch's hardware stem buttons to media actions based on how many buttons exist and
 * where they sit vertically. The constructor asks for info on each of the three stem key codes,
 * keeps the ones the device reports, and sorts them by ascending y. With one button it maps
 * play/pause. With two, the first after sorting maps previous and the second maps next. With
 * three, they map previous, play/pause and next in that order. getAction is a plain lookup on the
 * filled table.
 */
package com.samsung.android.mediacontroller.ui.control

import android.content.Context
import android.util.SparseArray
import android.view.KeyEvent
import androidx.wear.input.WearableButtons.ButtonInfo
import androidx.wear.input.WearableButtons.getButtonInfo
import com.google.common.collect.ImmutableList

class WearButtonMapper(context: Context?) {
    private val buttonActions = SparseArray<ButtonAction>()

    enum class ButtonAction {
        NONE, PLAY_PAUSE, PREVIOUS, NEXT
    }

    init {
        val buttonList = ArrayList<ButtonInfo>()
        for (keyCode in wearButtonKeyCodes) {
            // A null context yields no buttons, so every key code later maps to NONE.
            val buttonInfo = if (context != null) getButtonInfo(context, keyCode) else null
            if (buttonInfo != null) {
                buttonList.add(buttonInfo)
            }
        }
        buttonList.sortWith(KeyYPositionComparator.ORDER_BY_Y)

        // The list holds at most three entries, so the else branch handles exactly three buttons.
        when (buttonList.size) {
            0 -> {
            }

            1 -> mapSingleButton(buttonList[0].keycode)
            2 -> mapTwoButtons(buttonList)
            else -> mapThreeButtons(buttonList)
        }
    }

    private fun mapSingleButton(keyCode: Int) {
        buttonActions.put(keyCode, ButtonAction.PLAY_PAUSE)
    }

    private fun mapTwoButtons(buttonList: List<ButtonInfo>) {
        buttonActions.put(buttonList[0].keycode, ButtonAction.PREVIOUS)
        buttonActions.put(buttonList[1].keycode, ButtonAction.NEXT)
    }

    private fun mapThreeButtons(buttonList: List<ButtonInfo>) {
        buttonActions.put(buttonList[0].keycode, ButtonAction.PREVIOUS)
        buttonActions.put(buttonList[1].keycode, ButtonAction.PLAY_PAUSE)
        buttonActions.put(buttonList[2].keycode, ButtonAction.NEXT)
    }

    fun getAction(keyCode: Int): ButtonAction {
        // Any unmapped key code, including all codes when no buttons were found, returns NONE.
        return buttonActions[keyCode] ?: ButtonAction.NONE
    }

    private class KeyYPositionComparator : Comparator<ButtonInfo> {
        override fun compare(o1: ButtonInfo, o2: ButtonInfo): Int {
            // Only the sign of the y difference matters. Equal y returns 0, which keeps those
            // buttons in key-code list order.
            return (o1.y - o2.y).compareTo(0)
        }

        companion object {
            val ORDER_BY_Y: KeyYPositionComparator = KeyYPositionComparator()
        }
    }

    companion object {
        private val wearButtonKeyCodes: ImmutableList<Int> = ImmutableList.of(
            KeyEvent.KEYCODE_STEM_1,
            KeyEvent.KEYCODE_STEM_2,
            KeyEvent.KEYCODE_STEM_3
        )
    }
}
