/*
 * Parses a fresh RemoteProfile from the stored config string on every call.
 */
package top.pelriria.xztv.ui

import top.pelriria.xztv.App
import top.pelriria.xztv.remote.RemoteProfile

object RemoteProfileProvider : () -> RemoteProfile {
    override fun invoke(): RemoteProfile = RemoteProfile.parse(App.config.remoteProfile)
}
