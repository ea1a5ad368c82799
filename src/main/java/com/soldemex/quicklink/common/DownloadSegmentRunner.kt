/*
 * Packages one segment's arguments as a Runnable, so a thread can call DownloadTask.runSegment
 * with them.
 */
package com.soldemex.quicklink.common

import kotlin.jvm.internal.Ref

class DownloadSegmentRunner(
    val task: DownloadTask,
    val index: Int,
    val byteCounter: Ref.LongRef,
    val startOffset: Long
) : Runnable {
    override fun run() {
        DownloadTask.runSegment(task, index, byteCounter, startOffset)
    }
}
