package app.linkapp.tv.install

import java.io.IOException

/** A download that can't be completed. */
class DownloadException(message: String, val retryable: Boolean = true) : IOException(message)
