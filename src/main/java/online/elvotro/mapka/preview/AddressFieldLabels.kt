/*
 * Holds fixed Russian UI strings for an address entry form as composable lambdas in vals, so a
 * caller can hand them straight to Material3 slot parameters instead of writing a wrapper at each
 * use.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addressOptionalLabel: @Composable () -> Unit = {
    Text("Адрес (необязательно)")
}

internal val orientationOrEntranceLabel: @Composable () -> Unit = {
    Text("Ориентир или вход")
}

/**
 * The RowScope receiver gives this and the texts below it the type that Material3 button content
 * slots expect, so they cannot go into slots typed as a plain () -> Unit.
 */
internal val addressFitsPlaceText: @Composable RowScope.() -> Unit = {
    Text("Адрес подходит этому месту")
}

internal val replaceEnteredAddressButtonText: @Composable RowScope.() -> Unit = {
    Text("Заменить введённый адрес")
}

internal val findAddressButtonText: @Composable RowScope.() -> Unit = {
    Text("Найти адрес")
}

internal val removeAddressButtonText: @Composable RowScope.() -> Unit = {
    Text("Убрать адрес")
}

internal val replaceButtonText: @Composable RowScope.() -> Unit = {
    Text("Заменить")
}

internal val keepOwnButtonText: @Composable RowScope.() -> Unit = {
    Text("Оставить свой")
}

/**
 * Plain () -> Unit suits slots such as an AlertDialog title or text.
 */
internal val replaceAddressQuestion: @Composable () -> Unit = {
    Text("Заменить адрес?")
}

internal val replaceAddressHint: @Composable () -> Unit = {
    Text("Введённый адрес и ориентир будут заменены предложением по карте.")
}
