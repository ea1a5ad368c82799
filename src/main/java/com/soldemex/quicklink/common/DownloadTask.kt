package com.soldemex.quicklink.common

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads url into file in segments, one thread each (DownloadSegmentRunner), with HTTP ranges.
 * The listener hears of each stage on the main thread through DownloadTaskRunner.
 */
class DownloadTask(
    val url: String,
    val file: File,
    private val listener: Listener,
    private val segmentCount: Int = 3
) {
    interface Listener {
        fun onStart(task: DownloadTask)
        fun onProgress(task: DownloadTask, downloaded: Long, total: Long)
        fun onSuccess(task: DownloadTask, file: File)
        fun onFailure(task: DownloadTask, notFound: Boolean)
        fun onCancel(task: DownloadTask)
        fun onFinish(task: DownloadTask)
    }

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var segmentEnds = listOf<Long>()
    private var byteCounters = listOf<Ref.LongRef>()
    @Volatile private var cancelled = false
    @Volatile private var failed = false
    @Volatile private var notFound = false
    private var totalBytes = 0L

    fun start() {
        thread {
            mainHandler.post(DownloadTaskRunner(this, 0))
            try {
                totalBytes = fetchLength()
                RandomAccessFile(file, "rw").use { it.setLength(totalBytes) }
                val segmentSize = (totalBytes + segmentCount - 1) / segmentCount
                val starts = (0 until segmentCount).map { it * segmentSize }.filter { it < totalBytes }
                segmentEnds = starts.map { minOf(it + segmentSize, totalBytes) - 1 }
                byteCounters = starts.map { Ref.LongRef() }
                val threads = starts.mapIndexed { index, startOffset ->
                    thread { DownloadSegmentRunner(this, index, byteCounters[index], startOffset).run() }
                }
                for (segment in threads) {
                    while (segment.isAlive) {
                        segment.join(300)
                        mainHandler.post(DownloadTaskRunner(this, 1))
                    }
                }
            } catch (e: Exception) {
                failed = true
            }
            mainHandler.post(DownloadTaskRunner(this, if (cancelled) 4 else if (failed) 3 else 2))
            mainHandler.post(DownloadTaskRunner(this, 5))
        }
    }

    fun cancel() {
        cancelled = true
    }

    /** Asks for the first byte only; Content-Range then tells the whole length. */
    private fun fetchLength(): Long {
        val request = Request.Builder().url(url).header("Range", "bytes=0-0").build()
        client.newCall(request).execute().use { response ->
            notFound = response.code == 404
            if (response.code != 206) throw IOException("HTTP ${response.code}")
            return response.header("Content-Range")!!.substringAfter('/').toLong()
        }
    }

    companion object {
        @JvmStatic
        fun runSegment(task: DownloadTask, index: Int, byteCounter: Ref.LongRef, startOffset: Long) {
            try {
                val end = task.segmentEnds[index]
                val request = Request.Builder().url(task.url).header("Range", "bytes=$startOffset-$end").build()
                task.client.newCall(request).execute().use { response ->
                    if (response.code != 206) throw IOException("HTTP ${response.code}")
                    RandomAccessFile(task.file, "rw").use { out ->
                        out.seek(startOffset)
                        val input = response.body!!.byteStream()
                        val buffer = ByteArray(8192)
                        while (!task.cancelled) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            byteCounter.element += read
                        }
                    }
                }
                if (!task.cancelled && byteCounter.element != end - startOffset + 1) throw IOException("Short segment $index")
            } catch (e: Exception) {
                task.failed = true
            }
        }

        @JvmStatic
        fun notifyStart(task: DownloadTask) = task.listener.onStart(task)

        @JvmStatic
        fun notifyProgress(task: DownloadTask) =
            task.listener.onProgress(task, task.byteCounters.sumOf { it.element }, task.totalBytes)

        @JvmStatic
        fun notifySuccess(task: DownloadTask) = task.listener.onSuccess(task, task.file)

        @JvmStatic
        fun notifyFailure(task: DownloadTask) = task.listener.onFailure(task, task.notFound)

        @JvmStatic
        fun notifyCancel(task: DownloadTask) = task.listener.onCancel(task)

        @JvmStatic
        fun notifyFinish(task: DownloadTask) = task.listener.onFinish(task)
    }
}
