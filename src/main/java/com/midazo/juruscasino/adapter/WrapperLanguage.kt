/*
 * Maps a short language code to a Locale and wraps a configuration context that uses it. The
 * caller's configuration is copied rather than changed, and any unknown code falls back to
 * English.
 */
package com.midazo.juruscasino.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    fun wrap(context: Context, lang: String): ContextWrapper {
        // Both "in" and "id" give Locale("in"), Java's legacy Indonesian tag.
        val locale = when (lang) {
            "in", "id" -> Locale("in")
            "th" -> Locale("th")
            "cn" -> Locale.SIMPLIFIED_CHINESE
            "hk" -> Locale("zh", "HK")
            "kh" -> Locale("km")
            "kr" -> Locale.KOREAN
            "vn" -> Locale("vi")
            "ma" -> Locale("ms")
            else -> Locale.ENGLISH
        }
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return ContextWrapper(context.createConfigurationContext(config))
    }
}
