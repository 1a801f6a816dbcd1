/*
 * Room queries for the complication table: list all rows, look up or delete one id, and insert
 * with replacement on an id conflict.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ComplicationDao {
    @Query("SELECT * FROM ComplicationInfo")
    fun getAll(): List<ComplicationInfo>

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM ComplicationInfo WHERE id is :id")
    fun get(id: Int): ComplicationInfo?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: ComplicationInfo)

    @Query("DELETE FROM ComplicationInfo WHERE id is :id")
    fun deleteById(id: Int)
}
