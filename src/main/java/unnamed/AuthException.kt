package unnamed

/** The session can no longer be refreshed: the user has to sign in again in the app. */
class AuthException(message: String) : Exception(message)
