package online.elvotro.mapka.preview

class RouteRequestGate {
    var generation = 0L
        private set

    /**
     * Each bump makes accepts() reject results of all earlier requests.
     */
    fun invalidate() {
        generation += 1
    }

    // A result is accepted only while visible and if no invalidation happened since the request.
    fun accepts(requestGeneration: Long, visible: Boolean): Boolean =
        visible && requestGeneration == generation
}
