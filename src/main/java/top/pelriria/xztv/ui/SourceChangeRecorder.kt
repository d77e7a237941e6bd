/*
 * Sets the shared flag true only when the update result has no error, was not rejected and
 * changed.
 */
package top.pelriria.xztv.ui

import kotlin.jvm.internal.Ref
import top.pelriria.xztv.core.Updater

/** 记下源是否真正更新（无错、未被拒绝且确有变化）。 */
class SourceChangeRecorder(
    private val sourceChanged: Ref.BooleanRef,
) : (Updater.UpdateResult) -> Unit {
    override fun invoke(r: Updater.UpdateResult) {
        sourceChanged.element = r.error == null && !r.rejected && r.changed
    }
}
