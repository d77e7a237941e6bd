/*
 * Maps a preset index to a fixed set of buffer sizes and a rebuffer speed-up. The names in
 * PRESET_NAMES sit at the same indices as the preset constants. An out-of-range index resolves to
 * the balanced preset in of and name, while clamp moves it to the nearest end instead.
 */
package top.pelriria.xztv.core

/** 播放参数预设。 */
object PlaybackTuning {
    const val PRESET_LOW_LATENCY = 0
    const val PRESET_BALANCED = 1
    const val PRESET_SMOOTH = 2

    const val DEFAULT_PRESET = PRESET_SMOOTH

    val PRESET_NAMES: List<String> = listOf("低延迟", "均衡", "流畅优先")

    data class Tuning(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int,
        val backBufferMs: Int,
        val speedUpAfterRebuffer: Float,
    )

    /**
     * An unknown preset recurses once into the balanced branch, so -1 or 7 both yield the 20 s /
     * 60 s tuning.
     */
    fun of(preset: Int): Tuning {
        return when (preset) {
            PRESET_LOW_LATENCY -> Tuning(
                minBufferMs = 6_000,
                maxBufferMs = 20_000,
                bufferForPlaybackMs = 1_500,
                bufferForPlaybackAfterRebufferMs = 3_000,
                backBufferMs = 15_000,
                speedUpAfterRebuffer = 1.05f,
            )
            PRESET_BALANCED -> Tuning(
                minBufferMs = 20_000,
                maxBufferMs = 60_000,
                bufferForPlaybackMs = 2_000,
                bufferForPlaybackAfterRebufferMs = 5_000,
                backBufferMs = 30_000,
                speedUpAfterRebuffer = 1.03f,
            )
            PRESET_SMOOTH -> Tuning(
                minBufferMs = 30_000,
                maxBufferMs = 90_000,
                bufferForPlaybackMs = 4_000,
                bufferForPlaybackAfterRebufferMs = 8_000,
                backBufferMs = 45_000,
                speedUpAfterRebuffer = 1.10f,
            )
            else -> of(PRESET_BALANCED)
        }
    }

    fun name(preset: Int): String {
        return if (preset in PRESET_NAMES.indices) PRESET_NAMES[preset] else PRESET_NAMES[PRESET_BALANCED]
    }

    /**
     * For example, 5 becomes 2 and -1 becomes 0, where of and name would pick balanced.
     */
    fun clamp(preset: Int): Int = preset.coerceIn(0, PRESET_NAMES.size - 1)

    /**
     * The playback start thresholds may not exceed the minimum buffer, and the speed-up must stay
     * within 1.0 to 1.5. All three built-in presets pass.
     */
    fun isValid(tuning: Tuning): Boolean {
        return tuning.minBufferMs > 0 &&
            tuning.maxBufferMs >= tuning.minBufferMs &&
            tuning.bufferForPlaybackMs <= tuning.minBufferMs &&
            tuning.bufferForPlaybackAfterRebufferMs <= tuning.minBufferMs &&
            tuning.backBufferMs >= 0 &&
            tuning.speedUpAfterRebuffer in 1.0f..1.5f
    }
}
