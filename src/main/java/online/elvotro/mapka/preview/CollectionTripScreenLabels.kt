/*
 * Holds fixed Compose lambdas, each drawing one Text with a constant Russian label, for a screen's
 * buttons and for a dialog about opening a new route. The button labels take a RowScope receiver,
 * and the dialog's question and body text take none. Because they are vals on an object, each
 * lambda is created once, on first access to the object, and the same instance is handed out on
 * every use. Nothing here holds mutable state, so call order does not matter. The strings are
 * literals, so changing any label wording means editing this object.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Хранилище константных лямбд для композируемых функций CollectionTripScreen. */
object CollectionTripScreenLabels {

    /** Лямбда-функция текста стрелки вверх на кнопке. */
    internal val moveUpButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("↑") }

    /** Лямбда-функция текста стрелки вниз на кнопке. */
    internal val moveDownButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("↓") }

    /** Лямбда-функция текста символа «×» на кнопке. */
    internal val removeButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("×") }

    /** Лямбда-функция текста на кнопке перехода к маршруту. */
    internal val goToRouteButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("Перейти к маршруту") }

    /** Лямбда-функция текста на кнопке перехода к следующей странице. */
    internal val nextPageButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("Следующая страница") }

    /** Лямбда-функция текста на кнопке обновления с первой страницы. */
    internal val refreshFromFirstPageButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("Обновить с первой страницы") }

    /** Лямбда-функция текста позитивной кнопки на диалоге открытия нового маршрута. */
    internal val openRouteConfirmButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("Открыть") }

    /** Лямбда-функция текста негативной кнопки на диалоге открытия нового маршрута. */
    internal val openRouteCancelButton : @Composable() (androidx.compose.foundation.layout.RowScope.() ->
    Unit) =
        @Composable { Text("Отмена") }

    /** Лямбда-функция вопроса о возможности открытия нового маршрута */
    internal val openNewRouteTitle : @Composable() (() -> Unit) =
        @Composable { Text("Открыть новый маршрут?") }

    /** Лямбда-функция текста в диалоге открытия нового маршрута */
    internal val openNewRouteWarning : @Composable() (() -> Unit) =
        @Composable {
            // The body only sets text, so every other Text parameter keeps its default. The
            // message warns that the current draft and escort will be closed while the saved route
            // stays unchanged, which is the reason the dialog asks before opening a new route.
            Text(
                text = "Текущий черновик и сопровождение будут закрыты. Сохранённый маршрут останется без изменений.",
            )
        }
}
