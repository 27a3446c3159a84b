package app.linkapp.tv.ui

/** Kinds of primary call-to-action. */
enum class PrimaryKind { INSTALL, UPDATE, OPEN, CANCEL, BUSY }
