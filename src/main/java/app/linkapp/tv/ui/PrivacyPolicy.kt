/*
 * Holds the privacy-policy wording as constants: a version string and an ordered list of headed
 * sections. Nothing here is computed or changes at runtime; callers only read VERSION and
 * sections.
 */
package app.linkapp.tv.ui

/**
 * Privacy-policy wording (sections) and its version.
 */
object PrivacyPolicy {
    /**
     * A const val is a compile-time String that Kotlin inlines at each use site, so code in other
     * modules sees a new value only after it is recompiled.
     */
    const val VERSION = "draft-2026-12-15"

    /**
     * Each Pair holds the section heading as first and its body as second, and the list order is
     * the section order. The seven entries are built once when the object is first accessed. Long
     * bodies are adjacent literals joined with +, so each body is still one String. The List type
     * gives callers read-only access.
     */
    val sections: List<Pair<String, String>> = listOf(
        "Who we are" to
            "This app lets you open app stores that other people publish and install apps from links they share. We do not host the apps.",

        "What we collect" to
            "A random device ID created by the app, your device model, Android version and " +
            "supported CPU types (to show compatible apps), store codes you open, and anonymous " +
            "usage counts: when you open the app it sends its random ID, the app version and " +
            "whether it is the first launch, so we can count active users and countries. Our " +
            "server keeps only a hash of that ID (deleted after 40 days) and daily totals per " +
            "country; it does not store your IP address. We do not collect your name, email, " +
            "contacts, files or browsing history.",

        "Bandwidth sharing (residential proxy)" to
            "Only if you choose \"I agree to share\": this device is used as a residential " +
            "proxy. Our partner's identity-verified (KYC) business customers may route some " +
            "internet traffic through your connection and IP address. It uses spare bandwidth " +
            "only, does not read your files, apps or personal data, and does not inspect your " +
            "own traffic. It is off by default and you can turn it off anytime in Settings; it " +
            "stops immediately. We record when you agreed or declined.",

        "Ads" to
            "If you do not share bandwidth, the app shows ads. The ad provider may use your " +
            "device's advertising ID according to its own policy; you can reset or limit it in " +
            "your device settings.",

        "Apps you install" to
            "Apps are made by third parties and installed only after you confirm on the system " +
            "screen. We check links and files where we can, but we are not responsible for " +
            "third-party apps.",

        "Your choices" to
            "Change bandwidth sharing anytime in Settings. Clear the app's data or uninstall it " +
            "to delete everything stored on this device. Contact us to ask what we hold about " +
            "your device ID or to delete it.",

        "Changes" to
            "If this policy changes in a way that affects bandwidth sharing, we will ask for " +
            "your consent again."
    )
}
