package firebase.installations

/**
 * Both values may be null; equality compares fid and auth token together.
 */
data class InstallationId(
    private val fid: String?,
    private val authToken: String?
) {

    /**
     * Returns the Firebase Installation Auth Token.
     */
    fun getAuthToken(): String? {
        return authToken
    }

    /**
     * Returns the Firebase Installation ID (FID)
     */
    fun getFid(): String? {
        return fid
    }

    /**
     * Overrides the generated text and labels the value FirebaseInstallationId.
     */
    override fun toString(): String {
        return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
    }
}
