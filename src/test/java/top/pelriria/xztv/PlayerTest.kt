package top.pelriria.xztv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.player.CountingDataSource

class PlayerTest : AppTest() {
    @Test
    fun playsTheFirstChannelsLine() {
        serve("media/a.wav", wav())
        serve(sourcePath(Role.NORMAL), "央视,#genre#\nCCTV1,http://media.example/media/a.wav\n")
        val player = login(NORMAL_PASSWORD)
        waitUntil("bytes read") { CountingDataSource.totalBytes.get() > 0 }
        assertEquals("CCTV1", player.currentChannel()?.name)
        assertTrue(server.requests.contains("/media/a.wav"))
    }
}
