/*
 * One queued listing and how far its download and install have got.
 */
package app.linkapp.tv.install

import app.linkapp.tv.data.AppListing

data class InstallTask(
    val listing: AppListing,
    val state: TaskState = TaskState.QUEUED,
    val downloaded: Long = 0,
    val total: Long = 0,
    val message: String? = null,
) {
    /** Still queued or running; finished, failed and cancelled tasks are not. */
    val active: Boolean
        get() = state == TaskState.QUEUED || state == TaskState.DOWNLOADING ||
            state == TaskState.VERIFYING || state == TaskState.WAITING_FOR_USER

    /** Downloaded share from 0 to 1; 0 while the size is unknown. */
    val progress: Float
        get() = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
}
