/*
 * How one install session ended.
 */
package app.linkapp.tv.install

sealed class InstallOutcome {
    object Success : InstallOutcome()
    data class Failure(val message: String) : InstallOutcome()
}
