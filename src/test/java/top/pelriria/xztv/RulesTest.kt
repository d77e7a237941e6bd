/*
 * Checks the core rules with small direct inputs: playlist parsing and charset detection, guide
 * JSON fields, fetch validators and error messages, and device-bound sessions. It also covers
 * saved playlists with their backups and validators, size text and the cache limit, and how keys
 * map on each screen. Auth and State run on the app's shared store, and each test drives them
 * through one short sequence of calls. That order matters, since each step reads what the previous
 * one saved.
 */
package top.pelriria.xztv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import top.pelriria.xztv.core.Auth
import top.pelriria.xztv.core.CacheManager
import top.pelriria.xztv.core.Channel
import top.pelriria.xztv.core.ChannelLine
import top.pelriria.xztv.core.EpgParser
import top.pelriria.xztv.core.Fetch
import top.pelriria.xztv.core.ParseStats
import top.pelriria.xztv.core.PlaylistParser
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.core.State
import top.pelriria.xztv.remote.KeyCodes
import top.pelriria.xztv.remote.KeyMapper
import top.pelriria.xztv.remote.RemoteCommand
import top.pelriria.xztv.remote.ScreenKind

/** The rules that the jobs rest on, each group of related cases in one test. */
class RulesTest : AppTest() {

    @Test
    fun parserRules() {
        // A BOM and an #EXTM3U header come first. The channel before any genre line lands in the
        // default group. A line with no comma and a line whose address is not a URL are skipped.
        // The two N1 lines under the first genre merge into one channel of two lines, and the
        // first is tagged with the text after the dollar sign. The N1 under the second genre is a
        // separate channel.
        val text = "\uFEFF#EXTM3U\n无组频道,http://m.example/0\n新闻,#genre#\n没有地址\n坏行,ftp-less\n" +
            "N1,http://m.example/1\$源A\nN1,http://m.example/2\n新闻2,#genre#\nN1,http://m.example/3\n"
        val (playlist, skipped) = PlaylistParser.parseBytes(text.toByteArray(), null)
        assertEquals(listOf("直播" to "无组频道", "新闻" to "N1", "新闻2" to "N1"), playlist.channels.map { it.group to it.name })
        assertEquals(listOf("源A", null), playlist.channels[1].lines.map { it.source })
        assertEquals(listOf("没有地址", "坏行,ftp-less"), skipped)
        // The counts match three channels, three groups including the default one, four accepted
        // addresses and two skipped lines.
        assertEquals(ParseStats(3, 3, 4, 2), playlist.stats)
        // The BOM makes the text count as UTF-8.
        assertEquals("UTF-8", playlist.encoding)
        // GBK bytes are detected without a hint. The lowercase hint is reported in uppercase, and
        // an unknown charset name falls back to detection, which gives UTF-8 here.
        val gbk = "频道,http://m.example/g".toByteArray(charset("GBK"))
        assertEquals("GBK", PlaylistParser.parseBytes(gbk, null).first.encoding)
        assertEquals("GBK", PlaylistParser.parseBytes(gbk, "gbk").first.encoding)
        assertEquals("UTF-8", PlaylistParser.parseBytes("频道,http://m.example/u".toByteArray(), "no-such-charset").first.encoding)
        // Empty input yields an empty playlist rather than an error.
        assertTrue(PlaylistParser.parseBytes(ByteArray(0), null).first.channels.isEmpty())
    }

    @Test
    fun guideValuesThatAreNotTextFallToTheNextAlias() {
        // A null or non-text value is passed over. The channel comes from ch, the title from name,
        // and the numeric time is ignored in favour of start.
        val s = EpgParser.parse("""{"channel":null,"ch":"A1","list":[{"title":null,"name":"早间新闻","time":800,"start":"08:00"}]}""")
        assertEquals("A1", s.channel)
        assertEquals(listOf(EpgParser.Program("08:00", "早间新闻")), s.programs)
    }

    @Test
    fun fetchErrorsCarryAMessageForTheUser() {
        serve("here.txt", "x")
        val ok = Fetch.get("${server.baseUrl}/here.txt", "ua")
        assertEquals("x", String(ok.body))
        // The ETag and the Last-Modified value from the first answer are each sent back alone, and
        // either one gets a not-modified reply.
        assertTrue(Fetch.get("${server.baseUrl}/here.txt", "ua", ifNoneMatch = ok.etag).notModified)
        assertTrue(Fetch.get("${server.baseUrl}/here.txt", "ua", ifModifiedSince = ok.lastModified).notModified)
        // A 404 response and an unparsable URL each throw FetchException, carrying the HTTP status
        // message or the invalid-address message.
        for ((url, message) in listOf("${server.baseUrl}/missing.txt" to "服务器返回 HTTP 404", "not a url" to "地址无效")) {
            try {
                Fetch.get(url, "ua")
                fail(url)
            } catch (e: Fetch.FetchException) {
                assertEquals(message, e.message)
            }
        }
    }

    @Test
    fun aSessionBelongsToItsDevice() {
        // The supplier always returns device-a, so the login binds its session to that device
        // only.
        val auth = Auth(App.store) { "device-a" }
        assertNull(auth.login("wrong"))
        assertEquals(Role.ADMIN, auth.login(ADMIN_PASSWORD))
        assertTrue(auth.hasSession("device-a"))
        assertFalse(auth.hasSession("device-b"))
        // A device without a session still gets the NORMAL role, not null.
        assertEquals(Role.NORMAL, auth.sessionRole("device-b"))
        auth.clearSession()
        assertFalse(auth.hasSession("device-a"))
    }

    @Test
    fun backupsRestoreTheListWithItsValidators() {
        val state = State(App.store)
        state.beginSession(Role.ADMIN)
        // Backing up with nothing saved creates no backup, and restoring then returns an empty
        // list.
        state.backup()
        assertFalse(state.hasBackup())
        assertTrue(state.restoreBackup().isEmpty())
        val one = listOf(Channel("A", "G", listOf(ChannelLine("http://m.example/a", "源", mapOf("Referer" to "x")))))
        state.savePlaylist(one, "s1", "e1", "m1", 1L)
        state.backup()
        // The second save replaces the list and clears Last-Modified. Restoring the backup brings
        // back the first list and its validators s1, e1 and m1.
        state.savePlaylist(listOf(Channel("B", "G", listOf(ChannelLine("http://m.example/b")))), "s2", "e2", null, 2L)
        assertEquals(one, state.restoreBackup())
        assertEquals(one, state.savedChannels())
        assertEquals(listOf("s1", "e1", "m1"), listOf(state.sha256(), state.etag(), state.lastModified()))
        val bytes = state.cacheBytes()
        // Starting a NORMAL session keeps the cached bytes but leaves no snapshot.
        state.beginSession(Role.NORMAL)
        assertEquals(bytes, state.cacheBytes())
        assertFalse(state.hasSnapshot())
        state.clearSaved()
        assertEquals(0L, state.cacheBytes())
    }

    @Test
    fun sizesAndTheCacheLimit() {
        // Sizes step by 1024. Below 1024 bytes the count is shown plainly, and above it with one
        // decimal, so 1,572,864 bytes prints as 1.5 MB.
        assertEquals("1023 B", CacheManager.sizeText(1023))
        assertEquals("1.0 KB", CacheManager.sizeText(1024))
        assertEquals("1.5 MB", CacheManager.sizeText(1024L * 1024 * 3 / 2))
        assertEquals("2.0 GB", CacheManager.sizeText(2L * 1024 * 1024 * 1024))
        // The near-limit threshold is 80% of LIMIT_BYTES, and it is inclusive.
        assertFalse(CacheManager.isNearLimit(CacheManager.LIMIT_BYTES * 8 / 10 - 1))
        assertTrue(CacheManager.isNearLimit(CacheManager.LIMIT_BYTES * 8 / 10))
    }

    @Test
    fun keysMapByScreen() {
        val ok = KeyCodes.DPAD_CENTER
        // The same key maps differently per screen. OK opens the list on the player but confirms
        // in a list, and left switches the line on the player but moves in a list. A null result
        // leaves the key unmapped, as with volume up on the player.
        assertEquals(RemoteCommand.OpenChannelList, KeyMapper.shortPress(ScreenKind.PLAYER, ok))
        assertEquals(RemoteCommand.Confirm, KeyMapper.shortPress(ScreenKind.LIST, ok))
        assertEquals(RemoteCommand.SwitchLine, KeyMapper.shortPress(ScreenKind.PLAYER, KeyCodes.DPAD_LEFT))
        assertEquals(RemoteCommand.Move(-1, 0), KeyMapper.shortPress(ScreenKind.LIST, KeyCodes.DPAD_LEFT))
        assertEquals(RemoteCommand.Move(0, -1), KeyMapper.shortPress(ScreenKind.PLAYER, KeyCodes.CHANNEL_UP))
        assertEquals(RemoteCommand.OpenMenu, KeyMapper.shortPress(ScreenKind.PLAYER, KeyCodes.MENU))
        assertEquals(RemoteCommand.CloseMenu, KeyMapper.shortPress(ScreenKind.SETTINGS, KeyCodes.MENU))
        assertNull(KeyMapper.shortPress(ScreenKind.LOGIN, KeyCodes.ENTER))
        assertNull(KeyMapper.shortPress(ScreenKind.LIST, KeyCodes.INFO))
        assertNull(KeyMapper.shortPress(ScreenKind.WIZARD, KeyCodes.BACK))
        assertNull(KeyMapper.shortPress(ScreenKind.PLAYER, KeyCodes.VOLUME_UP))
        assertEquals(RemoteCommand.OpenMenu, KeyMapper.longPress(ScreenKind.PLAYER, KeyCodes.ENTER))
        assertNull(KeyMapper.longPress(ScreenKind.LIST, ok))
        assertEquals(RemoteCommand.OpenSettings, KeyMapper.veryLongPress(ScreenKind.PLAYER, ok))
        assertNull(KeyMapper.veryLongPress(ScreenKind.PLAYER, KeyCodes.BACK))
    }
}
