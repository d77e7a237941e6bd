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
        return if (activity.overlayOpen || activity.sideOpen) ScreenKind.LIST else ScreenKind.PLAYER
    }
}
