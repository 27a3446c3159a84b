/*
 * Lifecycle states of an install task.
 */
package app.linkapp.tv.install

enum class TaskState {
    QUEUED, DOWNLOADING, VERIFYING, WAITING_FOR_USER, INSTALLED, FAILED, CANCELLED
}
