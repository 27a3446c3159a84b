package app.linkapp.tv.ui

/** Primary call-to-action of an app: its kind, label and optional progress. */
data class PrimaryAction(val kind: PrimaryKind, val label: String, val progress: Float? = null)
