package online.elvotro.mapka.preview

/** Пропускает повторный запрос маршрута не чаще раза в минуту и только при всех подтверждениях. */
class NavigationRerouteGate {
    private var lastAttempt: Long? = null

    fun allow(
        now: Long,
        confirmed: Boolean,
        consent: Boolean,
        positionConsent: Boolean,
        permission: Boolean,
        fresh: Boolean,
    ): Boolean {
        if (!confirmed || !consent || !positionConsent || !permission || !fresh) return false
        val last = lastAttempt
        // Attempts are at least 60 s apart; only allowed attempts are recorded, so refusals never
        // delay the next one.
        if (last != null && now - last < 60_000) return false
        lastAttempt = now
        return true
    }
}
