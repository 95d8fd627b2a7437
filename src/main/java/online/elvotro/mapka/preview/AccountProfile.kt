package online.elvotro.mapka.preview

/** The signed-in user, as the pilot API's `user` object gives it. */
data class AccountProfile(val id: String, val email: String, val name: String, val admin: Boolean, val emailVerified: Boolean)

/** One login session of the user; expires is an ISO offset date-time. */
data class AccountSession(val id: String, val device: String, val current: Boolean, val expires: String)
