/*
 * Declares an empty internal class with no members or behaviour.
 */
package app.linkapp.tv.data

internal class AppConfigExternalSyntheticBackport0
