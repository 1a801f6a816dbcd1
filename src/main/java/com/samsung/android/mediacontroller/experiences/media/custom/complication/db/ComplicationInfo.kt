/*
 * Room row storing a complication id as primary key, with its activated type.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ComplicationInfo")
data class ComplicationInfo(
    @field:PrimaryKey val id: Int = 0,
    val type: Int = 0
)
