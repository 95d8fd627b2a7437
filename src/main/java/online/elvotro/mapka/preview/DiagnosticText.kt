/*
 * Formats a throwable and up to three causes as class names with at most 40 stack frames each, cut
 * to 16,000 characters.
 */
package online.elvotro.mapka.preview

internal object DiagnosticText {
    fun format(error: Throwable): String = buildString {
        var current: Throwable? = error
        repeat(4) {
            val item = current ?: return@repeat
            append(item::class.java.name)
            append('\n')
            item.stackTrace.take(40).forEach { frame -> append("  at ").append(frame).append('\n') }
            // A cause that is the throwable itself ends the chain.
            current = item.cause?.takeIf { it !== item }
        }
    }.take(16_000)
}
