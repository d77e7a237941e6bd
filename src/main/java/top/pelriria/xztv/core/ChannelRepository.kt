/*
 * Serves the channel list from a process-wide in-memory cache. The cache is filled from State's
 * saved channels and refreshed on a background thread through Updater. ensureChannels reports
 * saved channels at once and then runs at most one background check. checkNow always starts a
 * check that applies updates. Results and errors are delivered by passing Runnables to
 * mainHandler. The cached and loading fields are shared across threads as volatile fields.
 */
package top.pelriria.xztv.core

/**
 * Loads (and caches in memory) the channel list with the "show immediately,
 * update in background" pattern:
 *
 *  - If there are saved channels, callback.onLoaded is posted through
 *    [mainHandler] with fromCache=true.
 *  - A background thread then checks for updates; if channels are saved
 *    afterwards, callback.onLoaded is posted again with fromCache=false.
 *  - If nothing's saved, callback.onLoading fires, then onLoaded after fetch.
 *  - If fetch fails or yields no channels, callback.onError.
 */
object ChannelRepository {

    interface Callback {
        fun onLoaded(channels: List<Channel>, fromCache: Boolean)
        fun onLoading(message: String)
        fun onError(message: String)
    }

    /**
     * Always replaced as a whole list and never mutated here, so readers see whichever list was
     * assigned last.
     */
    @Volatile private var cached: List<Channel> = emptyList()
    /**
     * Only ensureChannels reads and sets this flag; checkNow ignores it.
     */
    @Volatile private var loading: Boolean = false

    fun isFresh(): Boolean = cached.isNotEmpty()

    fun lastKnown(): List<Channel> = cached

    /** Seed the in-memory cache; empty lists are ignored. */
    fun seed(channels: List<Channel>) {
        if (channels.isNotEmpty()) cached = channels
    }

    /** Drop the in-memory cache. */
    fun clear() { cached = emptyList() }

    fun ensureChannels(
        role: Role,
        state: State,
        config: AppConfig? = null,
        mainHandler: (Runnable) -> Unit,
        applyUpdate: Boolean = true,
        callback: Callback? = null,
    ) {
        // Saved channels are published before any network work. A caller with an earlier list
        // still gets onLoaded with fromCache=true even when a load is already running and this
        // call returns early.
        val saved = state.savedChannels()
        if (saved.isNotEmpty()) {
            cached = saved
            if (callback != null) {
                mainHandler.invoke(Runnable { callback.onLoaded(saved, true) })
            }
        }
        // Only one background load at a time.
        if (loading) return
        loading = true
        // onLoading fires only when nothing was saved, so the user sees a progress message instead
        // of an empty list.
        if (saved.isEmpty() && callback != null) {
            mainHandler.invoke(Runnable { callback.onLoading("正在获取频道列表…") })
        }
        Thread {
            try {
                val u = Updater(state)
                // localFirst falls back to false when no config is given.
                val url = Roles.resolveSourceUrl(role, config?.localFirst ?: false)
                val result = u.check(role, url, applyUpdate)
                val merged = state.savedChannels()
                // An empty result never wipes a list that is already cached.
                if (merged.isNotEmpty()) cached = merged
                // Found channels take priority over any error. Otherwise error or rejected shows
                // result.message, and any other case shows a generic network hint.
                mainHandler.invoke(Runnable {
                    if (merged.isNotEmpty()) callback?.onLoaded(merged, false)
                    else if (result.error != null) callback?.onError(result.message)
                    else if (result.rejected) callback?.onError(result.message)
                    else callback?.onError("没有获取到频道，请检查网络后重试")
                })
            } catch (e: Exception) {
                // The exception's message, else a fixed fallback, is recorded in state before it
                // is reported.
                val msg = e.message ?: "网络错误"
                state.markError(msg)
                mainHandler.invoke(Runnable {
                    callback?.onError("获取失败：$msg")
                })
            } finally {
                // Runs in finally, so a thrown exception cannot block every later ensureChannels
                // call.
                loading = false
            }
        }.start()
    }

    fun checkNow(
        role: Role,
        state: State,
        config: AppConfig? = null,
        mainHandler: (Runnable) -> Unit,
        onResult: (Updater.UpdateResult) -> Unit,
        onFinished: (() -> Unit)? = null,
    ) {
        Thread {
            val result = try {
                val url = Roles.resolveSourceUrl(role, config?.localFirst ?: false)
                val u = Updater(state)
                u.check(role, url, true)
            } catch (e: Exception) {
                val msg = e.message ?: "网络错误"
                state.markError(msg)
                mainHandler.invoke(Runnable {
                    // On failure, onResult receives a synthetic UpdateResult that carries the
                    // message as its error.
                    onResult(Updater.UpdateResult(false, false, error = msg))
                })
                // onFinished runs on the worker thread rather than through mainHandler, so it may
                // run before the posted onResult.
                onFinished?.invoke()
                return@Thread
            }
            // The cache is reloaded from state after the check rather than from the result.
            val merged = state.savedChannels()
            if (merged.isNotEmpty()) cached = merged
            mainHandler.invoke(Runnable { onResult(result) })
            onFinished?.invoke()
        }.start()
    }
}
