package com.melvinia.beacon.internal.chat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        UserEntity::class, MessageEntity::class,
        ParticipantEntity::class, ConversationEntity::class,
        AttachmentEntity::class
    ],
    version = 6,
    exportSchema = false
)
@TypeConverters(
    DateConverter::class,
    ListConverter::class,
    MapConverter::class,
    EnumConverter::class,
    UriConverter::class,
    JsonConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun participantDao(): ParticipantDao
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
        userDao().insertAll(listOf(SeedData.seeds.second(), SeedData.seeds.first()))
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
            // onCreate then seeds the default users again.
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
             * Runs only when the database file is first created, including after a destructive
             * fallback.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                runDbTask {
                    getDatabase(context).seedDefaults()
                }
            }
        }
    }
}
