package com.melvinia.beacon.internal.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        UserDB::class, ChatEnvelopeDB::class,
        ChatEventDB::class, AttachmentDB::class,
        UnfurledMediaDB::class
    ],
    version = 6,
    exportSchema = false
)
@TypeConverters(
    AuthorTypeTypeConverter::class,
    ChatEventTypeTypeConverter::class,
    ChatEventStatusConverter::class,
    ChatAttachmentStatusConverter::class,
    UriConverter::class,
    ChannelListConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO
    abstract fun chatEventDao(): ChatEventDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun userDao(): UserDao

    fun reset() {
        // Room's clearAllTables refuses to run on the main thread, so reset has to be called off
        // it.
        clearAllTables()

        // the database is populated with the default data once it's cleared
        seedDefaults()
    }

    // Inserts the default users
    private fun seedDefaults() {
        userDao().insertAll(listOf(DefaultUsers.SYSTEM_AUTHOR_DB, DefaultUsers.PLACEHOLDER_CUSTOMER_DB))
    }

    companion object {
        @Volatile
        private var instance: ChatDatabase? = null

        fun getDatabase(context: Context): ChatDatabase {
            // Double-checked locking: @Volatile makes the write inside synchronized visible to
            // other threads, so only one database is ever built.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): ChatDatabase {
            // A version bump with no migration drops every table instead of failing to open, and
            // the callback then seeds the default users again.
            return Room.databaseBuilder(
                    context.applicationContext,
                    ChatDatabase::class.java, "chatDB"
            )
                .fallbackToDestructiveMigration()
                .addCallback(CreateCallback(context))
                .build()
        }

        private class CreateCallback(private val context: Context) : RoomDatabase.Callback() {
            /**
             * Runs only when the database file is first created.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                runDbTask {
                    getDatabase(context).seedDefaults()
                }
            }

            /** Runs after a destructive fallback has dropped and recreated the tables. */
            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                super.onDestructiveMigration(db)
                runDbTask {
                    getDatabase(context).seedDefaults()
                }
            }
        }
    }
}

/** Runs a database task off the calling thread (the create callback runs inside the database's opening). */
internal fun runDbTask(task: () -> Unit) {
    Thread(task, "chatDB").start()
}
