/*
 * Builds pinyin search keys for each name on first use and caches them, so list filters can match
 * Chinese names by characters, full pinyin or initials. matches returns early on a blank query;
 * otherwise matchSetOf reuses or builds a PinyinMatchSet and delegates to it.
 */
package cn.obnetix.merchant.ui.common

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches one [PinyinMatchSet] per name so repeated filtering does not transliterate the same
 * name again. [transliterate] is injected; it defaults to the Android pinyin transliterator.
 */
class PinyinSearch(private val transliterate: (String) -> String = AndroidPinyinTransliterator::transliterate) {

    private val cache = ConcurrentHashMap<String, PinyinMatchSet>()

    /**
     * Under contention, getOrPut may run buildMatchSet twice for one name; both results are equal,
     * so whichever is kept gives the same answers.
     */
    fun matchSetOf(name: String): PinyinMatchSet = cache.getOrPut(name) { buildMatchSet(name) }

    /** False only when a collapsed, non-blank [query] has no Chinese/pinyin/initial hit. */
    fun matches(name: String, query: String): Boolean =
        query.isBlank() || matchSetOf(name).matches(query)

    private fun buildMatchSet(name: String): PinyinMatchSet {
        // Degrade per-name: any transliteration failure still yields a valid Chinese substring key
        // rather than throwing out of matches().
        val toneless = runCatching { transliterate(name) }.getOrNull().orEmpty()
        if (toneless.isBlank()) return PinyinMatchSet(name, "", "")
        // NFD splits tone-marked vowels into a base letter plus a combining mark, and the regex
        // drops the marks, e.g. "hóng" becomes "hong".
        val ascii = Normalizer.normalize(toneless, Normalizer.Form.NFD).replace(DIACRITICS, "")
        // Any run of characters that are neither letters nor digits separates syllables, so "hong
        // shao" gives ["hong", "shao"].
        val words = ascii.split(SYLLABLE_SEPARATOR).filter { it.isNotEmpty() }
        val full = words.joinToString("").lowercase()
        // Initials take the first character of each syllable: ["hong", "shao"] gives "hs", while
        // full gives "hongshao".
        val initials = words.map { it.first() }.joinToString("").lowercase()
        return PinyinMatchSet(name, full, initials)
    }

    companion object {
        private val DIACRITICS = Regex("\\p{M}+")
        private val SYLLABLE_SEPARATOR = Regex("[^\\p{L}\\p{N}]+")

        /** Shared instance using the default transliterator. */
        val default: PinyinSearch by lazy { PinyinSearch() }
    }
}
