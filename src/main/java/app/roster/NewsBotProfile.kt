/*
 * Profile for the news bot, built from localized strings. The phone and note fields hold the about
 * text and the website text, and the key is the bot contact's name.
 */
package app.roster

import app.cache.UserInfo
import app.text2.Strings

/**
 * Describes News Bot's profile.
 */
object NewsBotProfile : UserInfo() {

    /**
     * Until setLanguageManager is called, getPhone and getNote return null.
     */
    private var languageManager: Strings? = null

    fun setLanguageManager(languageManager: Strings?) {
        this.languageManager = languageManager
    }

    override fun getPhone(): String? {
        return languageManager?.getString("profile_news_bot_about")
    }

    override fun getNote(): String? {
        return languageManager?.getString("profile_news_bot_website")
    }

    override fun getCreatedTime(): Long {
        return System.currentTimeMillis()
    }

    override fun getKey(): String? {
        return NewsBotContact.name
    }
}
