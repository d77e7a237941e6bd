/*
 * The commands that the remote's key presses turn into. GestureDetector makes them through KeyMapper
 * and the screens' handlers act on them.
 */
package top.pelriria.xztv.remote

sealed class RemoteCommand {
    /** A digit key, shown at once while a channel number is typed. */
    data class Digit(val digit: Int) : RemoteCommand()
    /** The typed digits, settled into a channel number. */
    data class ChannelNumber(val number: Int) : RemoteCommand()
    /** D-pad and channel keys: dx left/right, dy up/down. */
    data class Move(val dx: Int, val dy: Int) : RemoteCommand()
    object Confirm : RemoteCommand()
    object Back : RemoteCommand()
    object OpenMenu : RemoteCommand()
    object CloseMenu : RemoteCommand()
    object OpenChannelList : RemoteCommand()
    object SwitchLine : RemoteCommand()
    object RequestExit : RemoteCommand()
    object OpenSettings : RemoteCommand()
    object ToggleInfo : RemoteCommand()
    object ToggleMute : RemoteCommand()
}
