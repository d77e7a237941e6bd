/*
 * Stores each user setting through the Store, with no value cached in this object. Every getter
 * reads the store on each access and every setter writes back immediately. Most settings are saved
 * as strings and parsed on read; a missing or unparsable value falls back to a fixed default. A
 * few integers use the store's int accessors instead. Range limits are applied on write, and for
 * the string-saved integers also on read, so an out-of-range saved value is corrected when read.
 * resetAll deletes a chosen set of keys, so those getters return their defaults again.
 */
package top.pelriria.xztv.core

/**
 * 可配置项：时钟样式、记住登录等，持久化到 [Store]。
 *
 * 纯逻辑、无 Android 依赖（经 Store 落盘）。键名带 cfg_ 前缀。
 */
class AppConfig(private val store: Store) {

    /** 时钟全局开关，默认开。 */
    var clockEnabled: Boolean
        get() = store.getString(KEY_CLOCK_ENABLED)?.toBoolean() ?: true
        set(v) = store.putString(KEY_CLOCK_ENABLED, v.toString())

    /** 时钟是否显示日期（false=仅时间），默认开。 */
    var clockWithDate: Boolean
        get() = store.getString(KEY_CLOCK_WITH_DATE)?.toBoolean() ?: true
        set(v) = store.putString(KEY_CLOCK_WITH_DATE, v.toString())

    /** 时钟缩放比例，默认 1.0。 */
    var clockScale: Float
        get() = store.getString(KEY_CLOCK_SCALE)?.toFloatOrNull() ?: 1.0f
        set(v) = store.putString(KEY_CLOCK_SCALE, v.toString())

    /** 浮层显示时长（ms，默认 2500）。 */
    var overlayMillis: Int
        get() = store.getInt(KEY_OVERLAY_MILLIS, 2500)
        set(v) = store.putInt(KEY_OVERLAY_MILLIS, v)

    /** 记住登录，默认开。 */
    var rememberLogin: Boolean
        get() = store.getString(KEY_REMEMBER)?.toBoolean() ?: true
        set(v) = store.putString(KEY_REMEMBER, v.toString())

    /** 自动检测更新间隔（小时，默认 6）。 */
    var autoCheckHours: Int
        get() = store.getInt(KEY_AUTO_CHECK_HOURS, 6)
        set(v) = store.putInt(KEY_AUTO_CHECK_HOURS, v)

    /** 检测到新版本时是否自动应用更新，默认关。 */
    var autoApplyUpdate: Boolean
        get() = store.getString(KEY_AUTO_APPLY_UPDATE)?.toBoolean() ?: false
        set(v) = store.putString(KEY_AUTO_APPLY_UPDATE, v.toString())

    /** 应用内音量 0-100，预设 100。 */
    var volume: Int
        get() = store.getInt(KEY_VOLUME, 100)
        set(v) = store.putInt(KEY_VOLUME, v.coerceIn(0, 100))

    /** 静音开关（持久化）。 */
    var muted: Boolean
        get() = store.getString(KEY_MUTED)?.toBoolean() ?: false
        set(v) = store.putString(KEY_MUTED, v.toString())

    /** 是否记住音量/静音，默认开。 */
    var rememberVolume: Boolean
        get() = store.getString(KEY_REMEMBER_VOLUME)?.toBoolean() ?: true
        set(v) = store.putString(KEY_REMEMBER_VOLUME, v.toString())

    /** 解码模式：true=仅软解，false=硬+软（默认）。 */
    var softwareDecode: Boolean
        get() = store.getString(KEY_SOFTWARE_DECODE)?.toBoolean() ?: false
        set(v) = store.putString(KEY_SOFTWARE_DECODE, v.toString())

    /** 播放失败重试次数（0-10，默认 3）。 */
    var retryCount: Int
        get() = store.getInt(KEY_RETRY_COUNT, 3)
        set(v) = store.putInt(KEY_RETRY_COUNT, v.coerceIn(0, 10))

    /** 内置源优先，默认关。 */
    var localFirst: Boolean
        get() = store.getString(KEY_LOCAL_FIRST)?.toBoolean() ?: false
        set(v) = store.putString(KEY_LOCAL_FIRST, v.toString())

    /**
     * 播放调优预设（经 [PlaybackTuning.clamp] 约束），缺省 2。
     */
    var playbackPreset: Int
        get() = store.getString(KEY_PLAYBACK_PRESET)?.toIntOrNull()?.let { PlaybackTuning.clamp(it) }
            ?: PlaybackTuning.DEFAULT_PRESET
        set(v) = store.putString(KEY_PLAYBACK_PRESET, PlaybackTuning.clamp(v).toString())

    /**
     * 起播缓冲门槛 0~10 秒（默认 4）。
     */
    var startupBufferSeconds: Int
        get() = store.getString(KEY_STARTUP_BUFFER)?.toIntOrNull()?.coerceIn(0, 10)
            ?: 4
        set(v) = store.putString(KEY_STARTUP_BUFFER, v.coerceIn(0, 10).toString())

    /** 已跳过的更新版本（以 apk 大小标识）。0=未跳过。 */
    var skippedUpdateSize: Long
        get() = store.getString(KEY_SKIPPED_UPDATE)?.toLongOrNull() ?: 0L
        set(v) = store.putString(KEY_SKIPPED_UPDATE, v.toString())

    /** App 升级源 URL，用户可配。 */
    var appUpdateUrl: String
        get() = store.getString(KEY_APP_UPDATE_URL, DEFAULT_APP_UPDATE_URL) ?: DEFAULT_APP_UPDATE_URL
        set(v) = store.putString(KEY_APP_UPDATE_URL, v)

    /** EPG 节目单 URL，{name}/{date} 占位符，用户可配。 */
    var epgUrl: String
        get() = store.getString(KEY_EPG_URL, DEFAULT_EPG_URL) ?: DEFAULT_EPG_URL
        set(v) = store.putString(KEY_EPG_URL, v)

    /** 频道 logo URL，{name} 占位符。 */
    var logoUrl: String
        get() = store.getString(KEY_LOGO_URL, DEFAULT_LOGO_URL) ?: DEFAULT_LOGO_URL
        set(v) = store.putString(KEY_LOGO_URL, v)

    /** 节目单+logo 总开关，默认开。 */
    var epgEnabled: Boolean
        get() = store.getString(KEY_EPG_ENABLED)?.toBoolean() ?: true
        set(v) = store.putString(KEY_EPG_ENABLED, v.toString())

    /** 速度显示开关，默认开。 */
    var showSpeed: Boolean
        get() = store.getString(KEY_SHOW_SPEED)?.toBoolean() ?: true
        set(v) = store.putString(KEY_SHOW_SPEED, v.toString())

    /** 换台方向对调，默认关。 */
    var swapChannel: Boolean
        get() = store.getString(KEY_SWAP_CHANNEL)?.toBoolean() ?: false
        set(v) = store.putString(KEY_SWAP_CHANNEL, v.toString())

    /** 每日更新开关，默认开。 */
    var dailyUpdate: Boolean
        get() = store.getString(KEY_DAILY_UPDATE)?.toBoolean() ?: true
        set(v) = store.putString(KEY_DAILY_UPDATE, v.toString())

    /** 远端源配置，空=内置。 */
    var remoteProfile: String
        get() = store.getString(KEY_REMOTE_PROFILE) ?: ""
        set(v) = store.putString(KEY_REMOTE_PROFILE, v)

    /** 上次选中的频道组（持久化）。 */
    var selectedGroup: String
        get() = store.getString(KEY_SELECTED_GROUP) ?: ""
        set(v) = store.putString(KEY_SELECTED_GROUP, v)

    /** 一键恢复默认：清除可调的 cfg_* 键，各 getter 回落到默认值。 */
    fun resetAll() {
        // Keys are removed rather than set to default values, so the getters supply the defaults
        // at read time. Changing a default in a getter therefore also changes what a reset yields.
        // The skipped update size and the three URL keys are not in this list.
        listOf(
            KEY_CLOCK_ENABLED, KEY_CLOCK_WITH_DATE, KEY_CLOCK_SCALE, KEY_OVERLAY_MILLIS,
            KEY_REMEMBER, KEY_AUTO_CHECK_HOURS, KEY_AUTO_APPLY_UPDATE,
            KEY_VOLUME, KEY_MUTED, KEY_REMEMBER_VOLUME,
            KEY_SOFTWARE_DECODE, KEY_RETRY_COUNT,
            KEY_REMOTE_PROFILE, KEY_SELECTED_GROUP,
            KEY_DAILY_UPDATE, KEY_SHOW_SPEED, KEY_SWAP_CHANNEL, KEY_LOCAL_FIRST,
            KEY_PLAYBACK_PRESET, KEY_EPG_ENABLED, KEY_STARTUP_BUFFER,
        ).forEach { store.remove(it) }
        // 升级源/EPG/logo URL 与已跳过的更新不在重置之列
    }

    /**
     * Keys are public constants that other code can use directly. Renaming one orphans any value
     * already saved under the old name.
     */
    companion object {
        /**
         * String-saved booleans are read with toBoolean. Any text other than a case-insensitive
         * "true" reads as false, so an unreadable saved value turns this setting off instead of
         * restoring its default of true.
         */
        const val KEY_CLOCK_ENABLED = "cfg_clock_enabled"
        const val KEY_CLOCK_WITH_DATE = "cfg_clock_with_date"
        /**
         * Read with toFloatOrNull, so a saved "abc" yields 1.0.
         */
        const val KEY_CLOCK_SCALE = "cfg_clock_scale"
        /**
         * Saved through the store's int accessors with no range limit, unlike the limited integers
         * below.
         */
        const val KEY_OVERLAY_MILLIS = "cfg_overlay_millis"
        const val KEY_REMEMBER = "cfg_remember_login"
        const val KEY_AUTO_CHECK_HOURS = "cfg_auto_check_hours"
        const val KEY_AUTO_APPLY_UPDATE = "cfg_auto_apply_update"
        /**
         * Limited only on write: setting 150 saves 100 and setting -5 saves 0. The getter returns
         * whatever int is stored.
         */
        const val KEY_VOLUME = "cfg_volume"
        const val KEY_MUTED = "cfg_muted"
        const val KEY_REMEMBER_VOLUME = "cfg_remember_volume"
        const val KEY_SOFTWARE_DECODE = "cfg_software_decode"
        /**
         * Limited on write to 0..10, so setting 12 saves 10.
         */
        const val KEY_RETRY_COUNT = "cfg_retry_count"
        const val KEY_REMOTE_PROFILE = "cfg_remote_profile"
        const val KEY_SELECTED_GROUP = "cfg_selected_group"
        const val KEY_DAILY_UPDATE = "cfg_daily_update"
        const val KEY_SHOW_SPEED = "cfg_show_speed"
        const val KEY_SWAP_CHANNEL = "cfg_swap_channel"
        const val KEY_LOCAL_FIRST = "cfg_local_first"
        /**
         * Saved as a string. The read parses it to an Int and passes it through
         * PlaybackTuning.clamp; non-numeric text yields 2, and that default does not go through
         * clamp.
         */
        const val KEY_PLAYBACK_PRESET = "cfg_playback_preset"
        /**
         * Limited both ways: a saved "15" reads as 10, a saved "x" reads as 4, and setting 11
         * saves "10".
         */
        const val KEY_STARTUP_BUFFER = "cfg_startup_buffer"
        /**
         * Saved as the text of a Long. Unparsable text reads as 0, the same as no skipped version.
         */
        const val KEY_SKIPPED_UPDATE = "cfg_skipped_update_size"
        /**
         * The default is passed to the store and repeated after ?: because getString returns a
         * nullable String.
         */
        const val KEY_APP_UPDATE_URL = "cfg_app_update_url"
        const val KEY_EPG_URL = "cfg_epg_url"
        const val KEY_LOGO_URL = "cfg_logo_url"
        const val KEY_EPG_ENABLED = "cfg_epg_enabled"
        /** 默认升级源（Gitea contents API）。 */
        const val DEFAULT_APP_UPDATE_URL =
            "http://git.example/api/v1/repos/example/update/contents/app?ref=main"
        /** 默认 EPG（{name}=频道名 {date}=日期）。 */
        const val DEFAULT_EPG_URL = "http://epg.112114.xyz/?ch={name}&date={date}"
        /** 默认频道 logo（{name}）。 */
        const val DEFAULT_LOGO_URL = "https://epg.112114.xyz/logo/{name}.png"
    }
}
