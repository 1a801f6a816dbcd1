/*
 * Builds the Room database holding complication rows and caches one instance in the companion
 * object.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ComplicationInfo::class], version = 1)
abstract class ComplicationDb : RoomDatabase() {
    companion object {
        private var instance: ComplicationDb? = null

        fun getDatabase(context: Context): ComplicationDb {
            // A cached instance that has been closed is replaced by a new build, so callers always
            // get an open database.
            if (instance == null || !instance!!.isOpen) {
                // On a schema version change, destructive migration drops the table, so stored ids
                // are lost and the reported count restarts from the next activation.
                instance = Room.databaseBuilder(
                    context,
                    ComplicationDb::class.java,
                    "MediaControlComplications.db"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return instance!!
        }
    }

    abstract fun complicationDao(): ComplicationDao
}
