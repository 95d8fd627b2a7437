package online.elvotro.mapka.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * LazyItemScope receiver means this works only as lazy list item content, not in the RowScope
 * button slots below.
 */
internal val checkingAccess: @Composable LazyItemScope.() -> Unit = {
    Text("Проверяем доступ к точкам…")
}

/**
 * A RowScope receiver matches the content parameter of Material3 buttons, so each of these vals
 * can be passed there directly.
 */
internal val onMapText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("На карте")
}

internal val changePointText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Изменить точку")
}

internal val upArrow: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("↑")
}

internal val downArrow: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("↓")
}

internal val deleteText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Удалить")
}

internal val chooseStart: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("А · Выбрать старт")
}

internal val chooseFinish: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Б · Выбрать финиш")
}

internal val addStopOnMap: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("+ Остановка на карте")
}

internal val removeFromRoute: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Удалить из маршрута")
}

internal val keepText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Оставить")
}
