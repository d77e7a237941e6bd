/*
 * Tracks the selection in a panel with three levels: groups, channels, and a scrollable program
 * list. Group names and per-group channel counts are read through the two lambdas on every call,
 * so state is checked against current data. Call open first, then drive navigation with
 * moveVertical, switchLevel, confirm and back, each of which returns whether anything changed. Any
 * change of group resets the channel and program scroll, and clampChannel keeps selectedChannel
 * inside the group.
 */
package top.pelriria.xztv.ui

class ChannelPanelModel(
    private val groups: () -> List<String>,
    private val channelCount: (Int) -> Int
) {
    companion object {
        const val LEVEL_GROUP = 0
        const val LEVEL_CHANNEL = 1
        const val LEVEL_PROGRAM = 2
    }

    var selectedGroup = 0
        private set
    var selectedChannel = 0
        private set
    var programScroll = 0
        private set
    var level = LEVEL_CHANNEL
        private set

    val groupNames: List<String>
        get() = groups()

    fun channelCountOf(groupIndex: Int): Int = channelCount.invoke(groupIndex)

    /**
     * With no groups this leaves programScroll untouched. A group without channels also opens at
     * the group level. Example: 3 groups, open(7, 5) where group 2 has 4 channels gives group 2,
     * channel 3.
     */
    fun open(defaultGroup: Int = 0, defaultChannel: Int = 0) {
        val names = groupNames
        if (names.isEmpty()) {
            level = LEVEL_GROUP
            selectedGroup = 0
            selectedChannel = 0
            return
        }
        selectedGroup = defaultGroup.coerceIn(0, names.size - 1)
        selectedChannel = defaultChannel.coerceAtLeast(0)
        programScroll = 0
        level = if (channelCount.invoke(selectedGroup) > 0) LEVEL_CHANNEL else LEVEL_GROUP
        clampChannel()
    }

    fun moveVertical(delta: Int): Boolean {
        if (delta == 0) return false
        return when (level) {
            LEVEL_GROUP -> moveGroup(delta)
            LEVEL_CHANNEL -> moveChannel(delta)
            else -> moveProgram(delta)
        }
    }

    fun switchLevel(forward: Boolean): Boolean {
        if (groupNames.isEmpty()) return false
        val target = if (forward) level + 1 else level - 1
        if (target !in LEVEL_GROUP..LEVEL_PROGRAM) return false
        // The channel and program levels are reachable only when the selected group has channels.
        if (target >= LEVEL_CHANNEL && channelCount.invoke(selectedGroup) == 0) return false
        if (target == level) return false
        level = target
        if (level == LEVEL_PROGRAM) programScroll = 0
        return true
    }

    /**
     * Returns true only at the channel level of a non-empty group. At the group level it descends
     * to channels but still returns false.
     */
    fun confirm(): Boolean {
        return when (level) {
            LEVEL_GROUP -> {
                switchLevel(forward = true)
                false
            }

            LEVEL_CHANNEL -> channelCount.invoke(selectedGroup) > 0
            else -> false
        }
    }

    /**
     * Unlike switchLevel, this skips the channel-count check and leaves programScroll as it was.
     */
    fun back(): Boolean {
        if (level == LEVEL_GROUP) return false
        level -= 1
        return true
    }

    fun setGroup(index: Int) {
        val names = groupNames
        if (names.isEmpty()) return
        selectedGroup = index.coerceIn(0, names.size - 1)
        selectedChannel = 0
        programScroll = 0
        clampChannel()
        if (level > LEVEL_GROUP && channelCount.invoke(selectedGroup) == 0) {
            level = LEVEL_GROUP
        }
    }

    fun setChannel(index: Int) {
        selectedChannel = index.coerceAtLeast(0)
        clampChannel()
    }

    private fun moveGroup(delta: Int): Boolean {
        val names = groupNames
        if (names.isEmpty()) return false
        val old = selectedGroup
        // Wraps around in both directions
        selectedGroup = ((selectedGroup + delta) % names.size + names.size) % names.size
        selectedChannel = 0
        programScroll = 0
        clampChannel()
        return selectedGroup != old
    }

    private fun moveChannel(delta: Int): Boolean {
        val count = channelCount.invoke(selectedGroup)
        if (count == 0) return false
        val old = selectedChannel
        // Adding count before the second modulo keeps the result non-negative: count 4, channel 0,
        // delta -1 gives (-1 % 4 + 4) % 4 = 3.
        selectedChannel = ((selectedChannel + delta) % count + count) % count
        return selectedChannel != old
    }

    private fun moveProgram(delta: Int): Boolean {
        val old = programScroll
        // Scroll is bounded below by zero but has no upper bound here.
        programScroll = (programScroll + delta).coerceAtLeast(0)
        return programScroll != old
    }

    /**
     * An empty group forces channel 0.
     */
    private fun clampChannel() {
        val count = channelCount.invoke(selectedGroup)
        selectedChannel = if (count == 0) 0 else selectedChannel.coerceIn(0, count - 1)
    }
}
