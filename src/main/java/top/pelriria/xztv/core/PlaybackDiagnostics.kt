/*
 * Builds a playback diagnostic readout from raw decoder, frame and buffer figures. The three
 * predicates classify the decoder type, frame dropping and buffer level, and verdict picks one
 * advice line from their results. format runs all of them and assembles the multi-line text.
 * Nothing is stored, so calls can come in any order.
 */
package top.pelriria.xztv.core

import java.util.Locale

/** 播放诊断信息换行渲染。 */
object PlaybackDiagnostics {
    /**
     * Matching ignores case. Software markers are checked before hardware prefixes, so
     * "c2.ffmpeg.h264" counts as software even though it starts with "c2.". Blank, "-" or
     * unrecognised names count as software.
     */
    fun isHardwareDecoder(decoderName: String): Boolean {
        val name = decoderName.lowercase()
        if (name.isBlank() || name == "-") return false
        if (name.contains("ffmpeg") || name.contains("avcodec") || name.contains("soft")) return false
        return name.startsWith("c2.") ||
            name.startsWith("omx.") ||
            name.contains("mediacodec") ||
            name.contains("qcom") ||
            name.contains("exynos") ||
            name.contains("amlogic") ||
            name.contains("hisilicon")
    }

    /**
     * With no rendered frames a ratio cannot be taken, so a flat count of 10 decides instead.
     * Otherwise 5 dropped against 200 rendered gives 0.025, which is above the 2% threshold.
     */
    fun isDroppingFrames(dropped: Int, rendered: Int): Boolean {
        if (dropped <= 0) return false
        if (rendered <= 0) return dropped >= 10
        return dropped.toDouble() / rendered.toDouble() > 0.02
    }

    fun isBufferLow(bufferedSeconds: Double): Boolean = bufferedSeconds < 3.0

    fun verdict(
        isHardware: Boolean,
        droppingFrames: Boolean,
        bufferLow: Boolean,
        speedMbPerSecond: Double,
    ): String {
        // Branch order sets the priority. A software decoder that drops frames gets the
        // switch-to-hardware advice before the generic dropping case. Speed is judged only when
        // frames and buffer are fine, and a speed of 0 falls outside the range, so it reads as
        // normal.
        return when {
            !isHardware && droppingFrames ->
                "软件解码跟不上 → 到【偏好设置→播放→解码方式】切回硬解"
            droppingFrames ->
                "硬件解码仍丢帧 → 该频道编码超出盒子硬解能力（换线路或降低清晰度）"
            bufferLow ->
                "缓冲水位偏低 → 源供数不稳（换线路试试）"
            speedMbPerSecond in 0.01..1.5 ->
                "网速偏低但缓冲正常 → 可继续观察；若仍卡请切到【流畅优先】档"
            else -> "播放正常"
        }
    }

    fun format(
        width: Int,
        height: Int,
        fps: String,
        codec: String,
        decoderName: String,
        dropped: Int,
        rendered: Int,
        bufferedSeconds: Double,
        speedMbPerSecond: Double,
    ): String {
        val hardware = isHardwareDecoder(decoderName)
        val dropping = isDroppingFrames(dropped, rendered)
        val bufferLow = isBufferLow(bufferedSeconds)
        return buildString {
            append("分辨率 ")
            // Only the width is checked, so a positive width with zero height prints as "1920x0".
            append(if (width > 0) "${width}x$height" else "-")
            append("  ")
            append(fps)
            append("fps  ")
            append(codec)
            append('\n')
            append("解码 ")
            append(if (hardware) "硬件" else "软件")
            append("：")
            // Long decoder names are cut to 28 characters to keep the line short.
            append(decoderName.take(28))
            append('\n')
            append("丢帧 ")
            append(dropped)
            append(" / 渲染 ")
            append(rendered)
            if (dropping) append("  ⚠ 丢帧偏多")
            append('\n')
            append("已缓冲 ")
            // A fixed locale keeps the number formatting the same whatever the device default is.
            append(String.format(Locale.CHINA, "%.1f", bufferedSeconds))
            append(" 秒")
            if (bufferLow) append("  ⚠ 偏低")
            append("  网速 ")
            append(String.format(Locale.CHINA, "%.2f", speedMbPerSecond))
            append(" MB/s")
            append('\n')
            append("建议：")
            append(verdict(hardware, dropping, bufferLow, speedMbPerSecond))
            append('\n')
            append("（再按【信息】关闭）")
        }
    }
}
