/*
 * Joins a pair's two strings with one separator character between them.
 */
package top.pelriria.xztv.ui

/** 把一对值渲染为「前→后」。 */
object UpdatePairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.first + "\u2192" + pair.second
}
