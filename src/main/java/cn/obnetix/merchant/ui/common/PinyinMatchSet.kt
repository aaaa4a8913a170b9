/*
 * Holds precomputed search keys for one name and decides whether a user query hits any of them.
 */
package cn.obnetix.merchant.ui.common

/**
 * Precomputed pinyin keys for one name: complete pinyin plus each syllable's first letter. A
 * blank query matches everything; otherwise substring on [name], [fullPinyin] or [initials].
 */
data class PinyinMatchSet(val name: String, val fullPinyin: String, val initials: String) {
    fun matches(query: String): Boolean {
        if (query.isBlank()) return true
        // Whitespace is stripped from both query and name, so "红 烧" matches "红烧". fullPinyin and
        // initials are not normalized here, so they must already be stored lowercase and
        // space-free.
        val q = query.withoutSpaces().lowercase()
        if (q.isEmpty()) return true
        if (name.withoutSpaces().lowercase().contains(q)) return true
        return fullPinyin.contains(q) || initials.contains(q)
    }

    private fun String.withoutSpaces(): String = filterNot { it.isWhitespace() }
}
