/*
 * Loads OTPs received in the last 24 hours from the DAO into the fragment's state, then asks it to
 * render them.
 */
package app.ai

import java.util.concurrent.TimeUnit

class ReceivedMessagesLoader(private val owner: HomeFragment) {

    suspend fun run() {

        val since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        owner.recentOtps = owner.aiReceivedMessageDao.getRecentOtps(since)

        owner.renderOtps()
    }
}
