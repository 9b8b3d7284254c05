package app.chat

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/** The chat's participants (customer, agents, help bot) as the database keeps them. */
internal class UserRepository(private val userDao: UserDao) {

    /** Users without an id (not yet known to the server) are not stored. */
    suspend fun saveUser(user: UserApi) {
        val id = user.id ?: return
        userDao.upsert(UserDB(id, user.type, user.displayName, user.initials, user.photo))
    }

    suspend fun getUser(id: Long): UserDB =
        userDao.getUser(id) ?: throw NoSuchElementException("No chat user $id")
}
