/*
 * Holds fixes split into separate line segments plus optional start and end fixes.
 */
package online.elvotro.mapka.preview

internal data class DrawTrack(
    val lines: List<List<DrawFix>>,
    val start: DrawFix?,
    val end: DrawFix?
)
