/*
 * One tutorial topic: icon, title, lead line, ordered steps, optional notes.
 */
package cn.obnetix.merchant.ui.tutorial

data class TutorialSection(
    val icon: String,
    val title: String,
    val lead: String,
    val steps: List<String>,
    val notes: List<String> = emptyList()
)
