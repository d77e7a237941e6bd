/*
 * Returns LIST while the activity's overlay or side panel is open, PLAYER otherwise, rechecked
 * each call.
 */
package top.pelriria.xztv.ui

import top.pelriria.xztv.remote.ScreenKind

class ScreenKindProvider(
    private val activity: PlayerActivity,
) : () -> ScreenKind {
    override fun invoke(): ScreenKind {
        val useList = activity.overlayOpen || activity.sideOpen
        return if (!useList) ScreenKind.PLAYER else ScreenKind.LIST
    }
}
