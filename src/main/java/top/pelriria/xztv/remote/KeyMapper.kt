/*
 * Maps a key press on a screen to its command: short presses by key, and long (1.5 s) and very
 * long (3 s) presses of OK on the player for what a remote without a MENU key cannot reach
 * otherwise, the side panel and the settings screen. Digits never come here (GestureDetector
 * takes them), and keys with no command here, such as the system volume keys, stay with the
 * system.
 */
package top.pelriria.xztv.remote

object KeyMapper {

    private fun isOk(keyCode: Int) =
        keyCode == KeyCodes.DPAD_CENTER || keyCode == KeyCodes.ENTER || keyCode == KeyCodes.NUMPAD_ENTER

    fun shortPress(screen: ScreenKind, keyCode: Int): RemoteCommand? {
        if (screen == ScreenKind.WIZARD) return null
        val player = screen == ScreenKind.PLAYER
        return when (keyCode) {
            KeyCodes.DPAD_UP, KeyCodes.CHANNEL_UP -> RemoteCommand.Move(0, -1)
            KeyCodes.DPAD_DOWN, KeyCodes.CHANNEL_DOWN -> RemoteCommand.Move(0, 1)
            KeyCodes.DPAD_LEFT -> if (player) RemoteCommand.SwitchLine else RemoteCommand.Move(-1, 0)
            KeyCodes.DPAD_RIGHT -> if (player) RemoteCommand.SwitchLine else RemoteCommand.Move(1, 0)
            // On the login screen Enter from a keyboard submits what was typed (KeypadModel.typeChar).
            KeyCodes.ENTER, KeyCodes.NUMPAD_ENTER -> if (screen == ScreenKind.LOGIN) null
                else if (player) RemoteCommand.OpenChannelList else RemoteCommand.Confirm
            KeyCodes.DPAD_CENTER -> if (player) RemoteCommand.OpenChannelList else RemoteCommand.Confirm
            KeyCodes.BACK -> RemoteCommand.Back
            KeyCodes.MENU -> if (player) RemoteCommand.OpenMenu else RemoteCommand.CloseMenu
            KeyCodes.INFO -> if (player) RemoteCommand.ToggleInfo else null
            KeyCodes.VOLUME_MUTE -> if (player) RemoteCommand.ToggleMute else null
            else -> null
        }
    }

    fun longPress(screen: ScreenKind, keyCode: Int): RemoteCommand? =
        if (screen == ScreenKind.PLAYER && isOk(keyCode)) RemoteCommand.OpenMenu else null

    fun veryLongPress(screen: ScreenKind, keyCode: Int): RemoteCommand? =
        if (screen == ScreenKind.PLAYER && isOk(keyCode)) RemoteCommand.OpenSettings else null
}
