/*
 * Turns Chinese characters into tone-marked pinyin with Android's ICU "Han-Latin" transliterator.
 * PinyinSearch uses it as its default source of search keys and strips the tone marks itself.
 */
package cn.obnetix.merchant.ui.common

import android.icu.text.Transliterator

/** 汉字转拼音（带声调、音节以空格分隔）。需要 API 29+；更低版本抛错，由 PinyinSearch 按名降级。 */
object AndroidPinyinTransliterator {
    private val hanLatin by lazy { Transliterator.getInstance("Han-Latin") }

    fun transliterate(text: String): String = hanLatin.transliterate(text)
}
