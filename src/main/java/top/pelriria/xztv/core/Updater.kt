/*
 * Checks a live-stream playlist source for updates, compares it with the saved list and optionally
 * saves it through the shared State. check starts a State session, then makes a conditional GET
 * through the Fetcher using the stored ETag and Last-Modified. It parses the body locally and
 * hashes it with SHA-256. It returns an UpdateResult that applyResult can save later. applyResult
 * backs up the current list before saving, so rollback can restore the list that was replaced. Each
 * result carries the validators of its own response, and applyResult saves those with its list.
 */
package top.pelriria.xztv.core

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * 直播源更新与差异。
 *  - 条件 GET（If-None-Match / If-Modified-Since）先装，304 不解析。
 *  - 新源本地解析，解析出 0 频道视为异常源拒绝应用。
 *  - SHA-256 不变则跳过。
 *  - 差异：新增 / 下线 / 改名（同 primaryUrl 换名；改名不计入新增/下线）。
 *  - 应用前自动备份上一版本，支持一键回滚。
 */
class Updater(
    private val state: State,
    private val fetcher: Fetcher = HttpFetcher(),
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {

    // The conditional fetch that check calls; the two nullable validators come straight from State
    // and may be null before the first save.
    interface Fetcher {
        @Throws(InterruptedException::class, Fetch.FetchException::class)
        fun fetch(url: String, ifNoneMatch: String?, ifModifiedSince: String?): Fetch.Response
    }

    // Forwards to Fetch.get with a fixed browser user agent plus any extra headers.
    class HttpFetcher(
        private val userAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
        private val headers: Map<String, String> = emptyMap(),
    ) : Fetcher {
        @Throws(InterruptedException::class, Fetch.FetchException::class)
        override fun fetch(url: String, ifNoneMatch: String?, ifModifiedSince: String?): Fetch.Response =
            Fetch.get(url, userAgent = userAgent, headers = headers,
                ifNoneMatch = ifNoneMatch, ifModifiedSince = ifModifiedSince)
    }

    data class Diff(
        val added: List<String> = emptyList(),     // 新增频道名
        val removed: List<String> = emptyList(),   // 下线频道名
        val renamed: List<Pair<String, String>> = emptyList(), // 旧名 -> 新名
    ) {
        val isEmpty: Boolean get() = added.isEmpty() && removed.isEmpty() && renamed.isEmpty()
        /**
         * A rename counts once, so 2 added, 1 removed and 1 renamed gives 4.
         */
        val total: Int get() = added.size + removed.size + renamed.size
    }

    data class UpdateResult(
        val checked: Boolean,
        val changed: Boolean,
        val firstRun: Boolean = false,
        val notModified: Boolean = false,
        val rejected: Boolean = false,
        val rejectReason: String? = null,
        val diff: Diff = Diff(),
        val newChannels: List<Channel> = emptyList(),
        val oldChannelCount: Int = 0,
        val newChannelCount: Int = 0,
        val error: String? = null,
        val maskedUrl: String = "",
        val sha256: String? = null,
        val etag: String? = null,
        val lastModified: String? = null,
    ) {
        /**
         * The order of the branches sets which message wins; a rejected result also has changed
         * true, but the rejected text is shown because that branch comes first.
         */
        val message: String
            get() = when {
                error != null -> "检查失败：$error"
                rejected -> "源内容异常（解析出 0 个频道），已保持原列表"
                notModified -> "已是最新"
                firstRun -> "首次载入完成，共 $newChannelCount 个频道"
                changed -> "发现更新：新增 ${diff.added.size} / 下线 ${diff.removed.size} / 改名 ${diff.renamed.size}"
                else -> "已是最新"
            }
    }

    /**
     * 检查更新（和 apply）。返回结果，不自动展示给用户。
     * @param apply true：有变化时立即落库并备份旧版；
     *              false：仅返回结果，由调用方决定应用时机。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun check(
        role: Role,
        url: String = Roles.sourceUrl(role),
        apply: Boolean = false,
    ): UpdateResult {
        // Starts the role's session before any saved values are read, so the reads below see that
        // role's data.
        state.beginSession(role)
        val masked = Roles.maskUrl(role, url)
        val oldChannels = state.savedChannels()
        // Whether a snapshot exists decides first-run handling: the list always counts as changed
        // and no diff is computed.
        val hadSnapshot = state.hasSnapshot()

        val resp = try {
            fetcher.fetch(url, state.etag(), state.lastModified())
        } catch (e: Fetch.FetchException) {
            state.markError(e.message ?: "网络错误")
            return UpdateResult(
                checked = false, changed = false, oldChannelCount = oldChannels.size,
                maskedUrl = masked, error = e.message ?: "网络错误",
            )
        } catch (e: Exception) {
            // Any other exception is handled like a fetch failure: the error is recorded and the
            // result has checked false, so applyResult refuses it. An interrupt is kept for the
            // caller.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            state.markError(e.message ?: "网络错误")
            return UpdateResult(
                checked = false, changed = false, oldChannelCount = oldChannels.size,
                maskedUrl = masked, error = e.message ?: "网络错误",
            )
        }

        // On not-modified nothing is parsed; only the check time moves, and both counts report the
        // old list size.
        if (resp.notModified) {
            state.markChecked(nowProvider())
            return UpdateResult(
                checked = true, changed = false, notModified = true,
                oldChannelCount = oldChannels.size,
                newChannelCount = oldChannels.size, maskedUrl = masked,
            )
        }

        // 解析（本地解析，无外部副作用）
        val newChannels = PlaylistParser.parseBytes(resp.body, resp.charsetHint).first.channels
        // The hash covers the raw bytes, so a byte-level edit with identical channels still counts
        // as changed.
        val newSha = Hash.sha256Hex(resp.body)

        // An empty parse leaves the saved list, hash and validators untouched, and no backup is
        // made. The result is rejected, so applyResult will not save it.
        if (newChannels.isEmpty()) {
            // 不覆盖、不备份，保持原列表
            state.markChecked(nowProvider())
            state.markError("源解析出 0 个频道")
            return UpdateResult(
                checked = true, changed = true, rejected = true, rejectReason = "empty_source",
                oldChannelCount = oldChannels.size,
                newChannelCount = 0, maskedUrl = masked,
            )
        }

        // A first run is always changed; after that only a hash mismatch is.
        val changed = !hadSnapshot || state.sha256() != newSha
        val d = if (hadSnapshot) diff(oldChannels, newChannels) else Diff()

        val result = UpdateResult(
            checked = true, changed = changed, firstRun = !hadSnapshot,
            diff = d, newChannels = newChannels,
            oldChannelCount = oldChannels.size,
            newChannelCount = newChannels.size, maskedUrl = masked,
            sha256 = newSha, etag = resp.etag, lastModified = resp.lastModified,
        )

        // Unchanged content is never saved, even when apply is true.
        if (!changed) {
            // 内容未变，只刷新检查时间
            state.markChecked(nowProvider())
            return result
        }
        // With apply false the caller can pass this result to applyResult later.
        if (!apply) return result
        applyResult(result)
        return result
    }

    /** 应用一个已确认的更新结果。 */
    fun applyResult(result: UpdateResult): ApplyResult {
        // Refuses failed, rejected or empty results, so nothing is backed up or overwritten for
        // them.
        if (!result.checked || result.rejected || result.newChannels.isEmpty()) {
            return ApplyResult(applied = false, message = "无需应用或结果不可用")
        }
        // The backup must come before the save, or rollback would restore the new list instead of
        // the previous one.
        state.backup()
        state.savePlaylist(
            channels = result.newChannels,
            sha256 = result.sha256,
            etag = result.etag,
            lastModified = result.lastModified,
            fetchedAt = nowProvider(),
        )
        return ApplyResult(
            applied = true, channelCount = result.newChannels.size,
            message = "已更新，共 ${result.newChannels.size} 个频道",
        )
    }

    data class ApplyResult(
        val applied: Boolean,
        val message: String,
        val channelCount: Int = 0,
    )

    /** 回滚到上一版本（和备份）。 */
    fun rollback(): ApplyResult {
        if (!state.hasBackup()) {
            return ApplyResult(false, "没有可恢复的上一版本")
        }
        /**
         * An empty restored list is treated as an unusable backup.
         */
        val restored = state.restoreBackup()
        if (restored.isEmpty()) return ApplyResult(false, "备份不可用")
        return ApplyResult(
            applied = true, channelCount = restored.size,
            message = "已恢复上一版本，共 ${restored.size} 个频道",
        )
    }

    /** 差异计算（同 primaryUrl 换名 => 改名，不计入新增/下线）。 */
    fun diff(
        oldChannels: List<Channel>,
        newChannels: List<Channel>,
    ): Diff {
        // associateBy keeps the last channel for a repeated name, so duplicate names count once.
        val oldMap = oldChannels.associateBy { it.name }
        val newMap = newChannels.associateBy { it.name }
        // If several old channels share a primaryUrl, the last one's name is the one matched.
        val oldUrls = oldChannels.associate { it.primaryUrl to it.name }

        val renamed = mutableListOf<Pair<String, String>>()
        for (ch in newChannels) {
            // Example: old CCTV1 and new CCTV-1 on the same URL gives the pair (CCTV1, CCTV-1).
            // Neither name then appears in added or removed. A new channel whose URL was unused is
            // skipped here.
            val oldName = oldUrls[ch.primaryUrl] ?: continue
            if (oldName != ch.name) renamed += oldName to ch.name
        }
        val renamedOld = renamed.map { it.first }.toSet()
        val renamedNew = renamed.map { it.second }.toSet()
        // added and removed are sorted by name; renamed keeps the order of the new list.
        val added = newMap.keys.filter { it !in oldMap && it !in renamedNew }.sorted()
        val removed = oldMap.keys.filter { it !in newMap && it !in renamedOld }.sorted()
        return Diff(added = added, removed = removed, renamed = renamed)
    }
}
