/*
 * Device families the app distinguishes.
 */
package app.linkapp.tv.install

enum class Platform { FIRE_OS, GOOGLE_TV, ANDROID_TV, PHONE }
