/*
 * Combines the outcome of a live-source refresh and an app update check into a Report, which
 * exposes flags and a two-line summary. shouldRunDailyCheck decides whether a check is due, and
 * markChecked records one, both through DailyUpdate and the same Store.
 */
package top.pelriria.xztv.core

/** Daily update check logic covering the live sources and the app. */
object UpdateCoordinator {
    data class Report(
        val sourceChanged: Boolean,
        val sourceChannelCount: Int,
        val sourceError: String?,
        val appResult: UpdateChecker.Result?,
        val appError: String?
    ) {
        val sourceOk get() = sourceError == null
        /**
         * This depends only on a result being present, not on appError.
         */
        val appOk get() = appResult != null
        val appNeedsUpdate get() = appResult?.needsUpdate == true
        /**
         * Failed checks contribute nothing here, because a failure leaves sourceChanged false or
         * appResult null.
         */
        val hasAnythingNew get() = sourceChanged || appNeedsUpdate

        fun summary(): String = buildString {
            append("直播源：")
            append(
                when {
                    !sourceOk -> "检查失败（${sourceError ?: "未知原因"}）"
                    sourceChanged -> "已更新，共 $sourceChannelCount 个频道"
                    else -> "已是最新"
                }
            )
            append('\n')
            append("软件：")
            append(
                when {
                    !appOk -> "检查失败（${appError ?: "未知原因"}）"
                    // Both branches show the result's own message; they differ only in the
                    // fallback used when appResult is null.
                    appNeedsUpdate -> appResult?.message() ?: "发现新版本"
                    else -> appResult?.message() ?: "已是最新"
                }
            )
        }
    }

    /**
     * Because of the && short-circuit, DailyUpdate is only consulted when the check is enabled.
     */
    fun shouldRunDailyCheck(
        store: Store,
        enabled: Boolean,
        now: Long = System.currentTimeMillis()
    ): Boolean = enabled && DailyUpdate.shouldUpdateToday(store, now)

    fun markChecked(store: Store, now: Long = System.currentTimeMillis()) {
        DailyUpdate.markUpdatedToday(store, now)
    }

    /**
     * A changed live source alone never needs attention; only a pending app update does.
     */
    fun needsAttention(report: Report): Boolean = report.appNeedsUpdate
}
