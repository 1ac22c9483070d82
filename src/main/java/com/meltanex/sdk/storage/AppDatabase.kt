/*
 * Room database holding the single events table, with one shared instance per process.
 */
package com.meltanex.sdk.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 1 with no migrations: if EventEntity's columns change without a version bump, Room
 * refuses to open the database.
 */
@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {
        private const val DATABASE_NAME = "bm_sdk_events.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One instance per process, built on the application context.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check, inside the lock, means two threads racing past the first check
                // still build only one instance.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
        }
    }
}
