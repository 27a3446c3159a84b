/*
 * Ad provider whose init and toggle do nothing.
 */
package app.linkapp.tv.monetization

import android.content.Context

/** No ad provider configured. */
object NoAds : AdsProvider {
    override fun init(context: Context) {}
    override fun setEnabled(enabled: Boolean) {}
}
