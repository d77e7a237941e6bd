package top.pelriria.xztv

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import top.pelriria.xztv.core.AppConfig
import top.pelriria.xztv.core.Channel
import top.pelriria.xztv.core.ChannelRepository
import top.pelriria.xztv.core.DailyUpdate
import top.pelriria.xztv.core.PreferenceSpec
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.core.Roles
import top.pelriria.xztv.core.Updater

class ChannelListTest : AppTest() {
    private val first = "央视,#genre#\nCCTV1,http://m.example/1a.m3u8\$高清\nCCTV1,http://m.example/1b.m3u8\n" +
        "CCTV2,http://m.example/2.m3u8\n卫视,#genre#\n湖南卫视,http://m.example/hn.m3u8\n"
    private val second = "央视,#genre#\nCCTV1,http://m.example/1a.m3u8\nCCTV-2,http://m.example/2.m3u8\n" +
        "卫视,#genre#\n东方卫视,http://m.example/df.m3u8\n"
    private val post: (Runnable) -> Unit = { Handler(Looper.getMainLooper()).post(it) }
    private val events = mutableListOf<String>()
    private var loaded: List<Channel> = emptyList()

    private val callback = object : ChannelRepository.Callback {
        override fun onLoaded(channels: List<Channel>, fromCache: Boolean) {
            events += if (fromCache) "cache" else "fresh"
            loaded = channels
        }
        override fun onLoading(message: String) { events += "loading" }
        override fun onError(message: String) { events += "error:$message" }
    }

    private fun ensure(role: Role = Role.NORMAL) {
        events.clear()
        ChannelRepository.ensureChannels(role, App.state, App.config, post, callback = callback)
        waitUntil("the background check") { events.any { it == "fresh" || it.startsWith("error") } }
        Thread.sleep(100) // the worker clears its loading flag right after posting
    }

    private fun checkNow(): Updater.UpdateResult {
        var result: Updater.UpdateResult? = null
        ChannelRepository.checkNow(Role.NORMAL, App.state, App.config, post, onResult = { result = it })
        waitUntil("the check") { result != null }
        return result!!
    }

    @Test
    fun loadsAtStartThenShowsTheSavedListFirst() {
        serve(sourcePath(Role.NORMAL), first)
        ensure()
        assertEquals(listOf("loading", "fresh"), events)
        assertEquals(listOf("CCTV1", "CCTV2", "湖南卫视"), loaded.map { it.name })
        assertEquals(listOf("央视", "央视", "卫视"), loaded.map { it.group })
        assertEquals(listOf("高清", null), loaded[0].lines.map { it.source })
        assertEquals(listOf(0, 1), loaded[0].lines.map { it.order })
        ensure()
        assertEquals(listOf("cache", "fresh"), events)
    }

    @Test
    fun checkAnswersUnchangedBy304ThenDiffsAndBacksUp() {
        serve(sourcePath(Role.NORMAL), first)
        assertTrue(checkNow().firstRun)
        val unchanged = checkNow()
        assertTrue(unchanged.notModified)
        assertEquals("已是最新", unchanged.message)
        serve(sourcePath(Role.NORMAL), second)
        val changed = checkNow()
        assertEquals(listOf("CCTV2" to "CCTV-2"), changed.diff.renamed)
        assertEquals(listOf("东方卫视"), changed.diff.added)
        assertEquals(listOf("湖南卫视"), changed.diff.removed)
        assertEquals(listOf("CCTV1", "CCTV-2", "东方卫视"), App.state.savedChannels().map { it.name })
        assertTrue(App.state.hasBackup())
    }

    @Test
    fun appliesALaterResultAndRollsBack() {
        serve(sourcePath(Role.NORMAL), first)
        checkNow()
        serve(sourcePath(Role.NORMAL), second)
        val updater = Updater(App.state)
        val result = updater.check(Role.NORMAL, Roles.sourceUrl(Role.NORMAL), apply = false)
        assertTrue(result.changed)
        assertEquals("CCTV2", App.state.savedChannels()[1].name)
        serve(sourcePath(Role.NORMAL), second + "CCTV5,http://m.example/5.m3u8\n")
        updater.check(Role.NORMAL, Roles.sourceUrl(Role.NORMAL), apply = false)
        assertTrue(updater.applyResult(result).applied)
        assertEquals("CCTV-2", App.state.savedChannels()[1].name)
        assertFalse(updater.check(Role.NORMAL, Roles.sourceUrl(Role.NORMAL), apply = false).notModified)
        val back = updater.rollback()
        assertTrue(back.applied)
        assertEquals(listOf("CCTV1", "CCTV2", "湖南卫视"), App.state.savedChannels().map { it.name })
    }

    @Test
    fun readsAGbkList() {
        serve(sourcePath(Role.NORMAL), "体育,#genre#\n五星体育,http://m.example/5.m3u8\$移动\n".toByteArray(charset("GBK")))
        ensure()
        assertEquals("五星体育", loaded.single().name)
        assertEquals("体育", loaded.single().group)
        assertEquals("移动", loaded.single().lines.single().source)
    }

    @Test
    fun rejectsAListWithNoChannelsAndKeepsTheOldOne() {
        serve(sourcePath(Role.NORMAL), first)
        checkNow()
        serve(sourcePath(Role.NORMAL), "央视,#genre#\n这不是频道\n")
        val r = checkNow()
        assertTrue(r.rejected)
        assertEquals("源内容异常（解析出 0 个频道），已保持原列表", r.message)
        assertEquals(3, App.state.savedChannels().size)
        assertEquals("源解析出 0 个频道", App.state.lastError())
    }

    @Test
    fun reportsAnUnreachableHost() {
        System.setProperty("http.proxyPort", java.net.ServerSocket(0).use { it.localPort }.toString())
        ensure()
        assertEquals("loading", events.first())
        assertTrue(events.last().startsWith("error:检查失败：网络错误"))
        assertTrue(App.state.lastError()!!.startsWith("网络错误"))
        assertFalse(App.state.hasSnapshot())
    }

    @Test
    fun keepsEachRolesListApart() {
        serve(sourcePath(Role.NORMAL), first)
        serve(sourcePath(Role.ADMIN), second)
        ensure(Role.NORMAL)
        ensure(Role.ADMIN)
        assertEquals(Role.ADMIN, App.state.currentRole)
        assertEquals("CCTV-2", App.state.savedChannels()[1].name)
        App.state.beginSession(Role.NORMAL)
        assertEquals("CCTV2", App.state.savedChannels()[1].name)
    }

    @Test
    fun settingsSurviveARestart() {
        App.config.volume = 40
        App.config.selectedGroup = "卫视"
        PreferenceSpec(App.store).pick(0, 0)
        DailyUpdate.markUpdatedToday(App.store)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xztv", Context.MODE_PRIVATE)
        val restarted = PrefsStore(prefs)
        val config = AppConfig(restarted)
        assertEquals(40, config.volume)
        assertEquals("卫视", config.selectedGroup)
        assertFalse(config.clockEnabled)
        assertFalse(DailyUpdate.shouldUpdateToday(restarted))
    }
}
