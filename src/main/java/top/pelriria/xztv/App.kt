/*
 * Sets up the app's shared services once per process start. onCreate builds one
 * SharedPreferences-backed store and hands that same store to Auth, State and AppConfig. It then
 * installs a crash logger and gives the EPG repository the cache directory. The companion exposes
 * these as lateinit properties with private setters, so any code can read them but only this class
 * assigns them. Reading one before onCreate has run throws UninitializedPropertyAccessException.
 */
package top.pelriria.xztv

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import java.io.File
import java.util.Date
import java.util.Locale
import top.pelriria.xztv.core.AppConfig
import top.pelriria.xztv.core.Auth
import top.pelriria.xztv.core.EpgRepository
import top.pelriria.xztv.core.Role
import top.pelriria.xztv.core.State
import top.pelriria.xztv.core.Store

/**
 * Application 入口：装配全局依赖。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set first because deviceId reads instance.contentResolver, and deviceId is
        // reachable through the provider lambda given to Auth on the next lines.
        instance = this
        // 持久化存储（SharedPreferences kv）
        store = PrefsStore(getSharedPreferences("xztv", Context.MODE_PRIVATE))
        // 设备指纹由本类提供
        auth = Auth(store, deviceIdProvider = { App.deviceId() })
        // 播放状态
        state = State(store)
        // 可配置项（时钟样式/记住登录等）
        config = AppConfig(store)
        // 全局崩溃日志写入 filesDir/crash.log
        installCrashLogger()
        // EPG 缓存落到 cacheDir
        EpgRepository.init(cacheDir)
    }

    /** 链式挂崩溃处理器：写日志后交回原处理器，不吞掉原始崩溃。 */
    private fun installCrashLogger() {
        // The existing handler is captured before it is replaced so the new one can forward to it.
        // Without forwarding, the crash would be logged but the previous handling would never run.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The file is appended to rather than overwritten, so reports from several crashes
                // pile up in the app's private files directory.
                val f = File(filesDir, "crash.log")
                val stamp = java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.CHINA,
                ).format(Date())
                f.appendText(
                    "\n===== $stamp  thread=${thread.name} =====\n" +
                        android.util.Log.getStackTraceString(throwable) + "\n",
                )
            } catch (_: Throwable) {
                // 日志写失败也照常交回原处理器
            }
            // This runs after both the success and failure paths of the write. If no handler was
            // installed before, previous is null and nothing runs after logging.
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        lateinit var instance: App
            private set
        lateinit var store: Store
            private set
        lateinit var auth: Auth
            private set
        lateinit var state: State
            private set
        lateinit var config: AppConfig
            private set

        /**
         * 设备指纹（Settings.Secure.ANDROID_ID）。
         * 读取失败/为空时返回固定占位。
         */
        @SuppressLint("HardwareIds")
        fun deviceId(): String {
            // runCatching turns any exception from the lookup into null, so a failed read and a
            // missing ID take the same fallback path.
            val id = runCatching {
                Settings.Secure.getString(
                    instance.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
            }.getOrNull()
            // A blank ID is treated like null, so callers always get a non-blank string.
            return if (id.isNullOrBlank()) "unknown-device" else id
        }

        /** 会话角色由 auth 按设备判定；当前角色取自 state。 */
        fun sessionRole(): Role = auth.sessionRole(deviceId())
        fun currentRole(): Role = state.currentRole
    }
}
