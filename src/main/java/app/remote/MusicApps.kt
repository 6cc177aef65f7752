package app.remote

/** The music players the app knows, by package, with the name shown for each. */
object MusicApps {
    val names = mapOf("com.google.android.apps.youtube.music" to "YouTube Music")

    private val PACKAGE_PATTERN = """[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""".toRegex()

    fun isValidPackage(packageName: String): Boolean = PACKAGE_PATTERN.matches(packageName)
}
