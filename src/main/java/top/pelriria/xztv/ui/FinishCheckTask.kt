/*
 * Bundles the shared remaining counter, app result holder, source-changed flag and auto flag so
 * each finishing check hands the same state to finishIfDone.
 */
package top.pelriria.xztv.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import top.pelriria.xztv.core.UpdateChecker

/**
 * 两路检查（应用 + 源）各自结束时调用，由 finishIfDone 判断是否已全部完成并收束。
 */
class FinishCheckTask(
    private val remaining: AtomicInteger,
    private val activity: PlayerActivity,
    private val appResult: Ref.ObjectRef<UpdateChecker.Result?>,
    private val sourceChanged: Ref.BooleanRef,
    private val auto: Boolean,
) : () -> Unit {
    override fun invoke() {
        finishIfDone(remaining, activity, appResult, sourceChanged, auto)
    }
}
