/*
 * Enumerates four load states that carry no behavior of their own.
 */
package online.elvotro.mapka.preview

internal enum class LoadState {
    LOADING,
    READY,
    PARTIAL,
    ERROR
}
