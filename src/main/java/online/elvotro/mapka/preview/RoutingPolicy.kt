package online.elvotro.mapka.preview

/** Позиция допускается только при согласии и разрешении и с ограниченным сроком действия. */
object RoutingPolicy
{
    // Negative times and future measurements are rejected. A measurement exactly maxAge old still
    // passes.
    fun positionAllowed(consent: Boolean, permission: Boolean, now: Long, measured: Long, maxAge: Long = 30_000): Boolean
        = consent && permission && now >= 0 && measured >= 0 && measured <= now && now - measured <= maxAge
}
