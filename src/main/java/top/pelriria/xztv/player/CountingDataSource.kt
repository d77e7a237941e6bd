/*
 * Wraps a Media3 DataSource so that every byte actually read is added to one process-wide counter.
 * A sampler can divide the difference between two counter readings by the elapsed time to get a
 * download rate. Factory wraps an existing factory so that every created source adds to the same
 * shared total, and reset() zeroes that total before a new measurement.
 */
package top.pelriria.xztv.player

import android.net.Uri
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.util.concurrent.atomic.AtomicLong

/**
 * 测速用的字节计数数据源装饰器：透传上游 DataSource，把实际读到的字节累加到
 * 全局 [totalBytes]，用于计算真实下载速率。
 *
 * 计数以 read 实际返回的字节数为准，open 返回的长度不计入。
 */
class CountingDataSource(
    private val upstream: DataSource,
) : BaseDataSource(/* isNetwork= */ true) {

    companion object {
        /** 进程级累计读取字节数，采样时取差值即得速率 */
        val totalBytes = AtomicLong(0L)

        /** 开始新一轮测速时清零（避免上次残留影响首个采样） */
        fun reset() {
            totalBytes.set(0L)
        }
    }

    // Set once the transfer has started, so close ends only a started transfer, and only once.
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        // These transfer callbacks and the bytesTransferred and transferEnded calls below report
        // to BaseDataSource's transfer listeners around the upstream calls.
        transferInitializing(dataSpec)
        val length = upstream.open(dataSpec)
        transferStarted(dataSpec)
        opened = true
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        // Reads returning zero or the end-of-input value are skipped, so only positive counts
        // reach the counter and the listeners.
        if (read > 0) {
            totalBytes.addAndGet(read.toLong())
            bytesTransferred(read)
        }
        return read
    }

    override fun getUri(): Uri? = upstream.uri

    override fun close() {
        upstream.close()
        if (opened) { opened = false; transferEnded() }
    }

    /** Factory 版本：包装任意现成的 DataSource.Factory */
    class Factory(
        private val upstream: DataSource.Factory,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            CountingDataSource(upstream.createDataSource())
    }
}
