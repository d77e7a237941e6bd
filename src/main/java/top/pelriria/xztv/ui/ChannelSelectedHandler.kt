/*
 * Looks up the picked channel by name in the view's list; on a match it closes the panel, then
 * plays that index.
 */
package top.pelriria.xztv.ui

import top.pelriria.xztv.core.Channel

/**
 * 列表中频道被选中后，按名字定位并切台；找不到目标时保持现状。
 */
class ChannelSelectedHandler(
    private val view: ChannelPanelView,
    private val activity: PlayerActivity,
) : (Channel) -> Unit {
    override fun invoke(ch: Channel) {
        val index = view.channels.indexOfFirst { it.name == ch.name }
        if (index < 0) return
        activity.closePanel()
        activity.playChannel(index)
    }
}
