/*
 * Combines the outcome of a channel-list check and a software check into one status and renders it
 * in three forms: a one-line verdict, an error line or a two-line detail. Callers build a Status
 * through of(). level picks the branch that line() takes, and the error case hands off to
 * errorLine(), which lists each failure with its reason next to any update that did succeed.
 * detail() ignores level and always prints both items in a fixed order. Every value is derived on
 * each read from the five constructor fields.
 */
package top.pelriria.xztv.core

/**
 * 检查结果聚合状态：把频道列表检查与软件检查的结果合成一条结论。
 *  - 两项都成功时给出统一结论，例如"频道列表已更新；发现新版本"；
 *  - 任一失败时逐项列出失败原因，例如"频道列表检查失败（…）；软件检查失败（…）"。
 */
object UpdateStatus {

    /**
     * 结论等级。两项内容彻底分开（频道列表 / 软件），没有合写在一起；
     * 未变动的项不显示。
     */
    enum class Level { NONE, SOURCE, APP, BOTH, ERROR }

    /**
     * @param sourceChanged 频道列表本次是否有变化
     * @param sourceError   频道列表检查失败原因；null 表示检查成功
     * @param appNeedsUpdate 软件是否需要升级
     * @param appError      软件检查失败原因；null 表示检查成功（可能已是最新）
     * @param appMessage    软件更新提示，appError=null 且 appNeedsUpdate 时使用；为空时显示"发现新版本"
     */
    data class Status(
        val sourceChanged: Boolean,
        val sourceError: String?,
        val appNeedsUpdate: Boolean,
        val appError: String?,
        val appMessage: String = "",
    ) {
        /**
         * A null error means that check succeeded. The changed and needs-update flags only affect
         * the wording when the matching error is null.
         */
        val sourceOk get() = sourceError == null
        val appOk get() = appError == null
        val bothOk get() = sourceOk && appOk

        /** 两件事都已是最新：频道列表没新变化、软件也是最新（且都成功了） */
        val nothingNew get() = bothOk && !sourceChanged && !appNeedsUpdate

        /** 任一检查失败 */
        val anyFailed get() = !bothOk

        /**
         * 置顶「检测更新」按钮的结论等级。判定顺序：
         *  - 两件事都成功且无变化才会进 NONE（显示"当前无更新"）；
         *  - 其次任一失败即为 ERROR。
         */
        val level: Level get() = when {
            // nothingNew requires bothOk, so it cannot overlap anyFailed. anyFailed must still
            // come before the flag checks, so a failed source check with appNeedsUpdate true
            // yields ERROR, not APP. Once both checks succeed and nothingNew is false, at least
            // one flag is true, so one of the three branches below matches.
            nothingNew -> Level.NONE
            anyFailed -> Level.ERROR
            sourceChanged && appNeedsUpdate -> Level.BOTH
            sourceChanged -> Level.SOURCE
            appNeedsUpdate -> Level.APP
            else -> Level.ERROR // 意外兜底
        }

        /** 置顶「检测更新」按钮的单行结论（仅含有结论的项，未变动的不显示） */
        fun line(): String = when (level) {
            Level.NONE -> "当前无更新"
            Level.SOURCE -> "频道列表已更新"
            // An empty appMessage falls back to the default new-version text; BOTH, errorLine and
            // detail use the same fallback.
            Level.APP -> appMessage.ifEmpty { "发现新版本" }
            Level.BOTH -> "频道列表已更新；" +
                (appMessage.ifEmpty { "发现新版本" })
            Level.ERROR -> errorLine()
        }

        /**
         * 含失败项时的单行结论：逐项列出失败原因或已有的更新，用"；"连接；
         * 没有任何可显示的项时为"当前无更新"。
         */
        fun errorLine(): String {
            val parts = mutableListOf<String>()
            // 频道列表：失败时附带原因
            if (!sourceOk) parts += "频道列表检查失败（$sourceError）"
            else if (sourceChanged) parts += "频道列表已更新"
            // 软件：失败时附带原因
            if (!appOk) parts += "软件检查失败（$appError）"
            else if (appNeedsUpdate) parts += appMessage.ifEmpty { "发现新版本" }
            // Example: source failed with reason "timeout" and the app check succeeded with
            // appNeedsUpdate and an empty message; this gives two parts joined by the full-width
            // semicolon. parts is empty only when both checks succeeded with nothing changed, and
            // level routes that case to NONE.
            return if (parts.isEmpty()) "当前无更新" else parts.joinToString("；")
        }

        /**
         * 置顶「检测更新」按钮第 2 行：频道列表、软件各占一行，固定顺序，括号用中文全角括号
         *  - "频道列表：已是最新/已更新/检查失败（…）"
         *  - "软件：已是最新/发现新版本/检查失败（…）"
         */
        fun detail(): String = buildString {
            append("频道列表：")
            // A failure takes precedence over sourceChanged, so an error reason hides any change
            // flag on this line.
            append(if (!sourceOk) "检查失败（$sourceError）" else if (sourceChanged) "已更新" else "已是最新")
            append('\n')
            append("软件：")
            append(
                when {
                    !appOk -> "检查失败（$appError）"
                    appNeedsUpdate -> appMessage.ifEmpty { "发现新版本" }
                    else -> "已是最新"
                },
            )
        }
    }

    /**
     * Takes the same parameters and the same empty-message default as the Status constructor.
     */
    fun of(
        sourceChanged: Boolean,
        sourceError: String?,
        appNeedsUpdate: Boolean,
        appError: String?,
        appMessage: String = "",
    ) = Status(sourceChanged, sourceError, appNeedsUpdate, appError, appMessage)
}
