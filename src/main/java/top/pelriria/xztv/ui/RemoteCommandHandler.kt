/*
 * Forwards every remote command unchanged to the player activity's handleCommand for dispatch.
 */
package top.pelriria.xztv.ui

import top.pelriria.xztv.remote.RemoteCommand

class RemoteCommandHandler(private val receiver: PlayerActivity) : (RemoteCommand) -> Unit {
    override fun invoke(cmd: RemoteCommand) {
        receiver.handleCommand(cmd)
    }
}
