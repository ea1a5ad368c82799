/*
 * Wraps one DownloadTask notification as a Runnable so it can be posted or executed later; the
 * integer fixed at construction selects which static notify method runs with the stored task.
 */
package com.soldemex.quicklink.common;

public final class DownloadTaskRunner implements Runnable {
    public final int id;
    public final DownloadTask task;

    public DownloadTaskRunner(DownloadTask downloadTask, int i) {
        id = i;
        task = downloadTask;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                DownloadTask.notifyStart(task);
                break;
            case 1:
                DownloadTask.notifyProgress(task);
                break;
            case 2:
                DownloadTask.notifySuccess(task);
                break;
            case 3:
                DownloadTask.notifyFailure(task);
                break;
            case 4:
                DownloadTask.notifyCancel(task);
                break;
            // Every id outside 0 to 4, negatives included, runs the finish notification.
            default:
                DownloadTask.notifyFinish(task);
                break;
        }
    }
}
