/*
 * Holds fixed Russian-text composable lambdas for button contents and titles, plus one empty
 * spacer. Each value is built once, when the object is first accessed, so callers pass the same
 * lambda instance on every recomposition instead of creating a new one.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Labels with a RowScope receiver match the content slot type of Material 3 buttons; the
 * receiver-less ones fit title-style slots that take a plain composable.
 */
internal object ReachabilityScreenLabels {
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    val cancelPickLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена выбора")
    }

    /**
     * Sets only a size and no background, so it leaves a 32 by 4 dp gap and draws nothing itself.
     */
    val handleSpacer: @Composable () -> Unit = {
        Spacer(Modifier.size(32.dp, 4.dp))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    /**
     * Shows the same text as doneLabel but is a separate instance, so editing one leaves the other
     * unchanged.
     */
    val secondDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    val travelTimeTitle: @Composable () -> Unit = {
        Text("По времени в пути")
    }

    val cardLabel: @Composable RowScope.() -> Unit = {
        Text("Карточка")
    }

    val replaceLabel: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    val routeLabel: @Composable RowScope.() -> Unit = {
        Text("Маршрут")
    }

    val secondCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val replaceRouteTitle: @Composable () -> Unit = {
        Text("Заменить текущий маршрут?")
    }

    val areaLabel: @Composable RowScope.() -> Unit = {
        Text("Область")
    }

    val rowCardLabel: @Composable RowScope.() -> Unit = {
        Text("Карточка")
    }

    val setUpLabel: @Composable RowScope.() -> Unit = {
        Text("Настроить")
    }

    val onMapLabel: @Composable RowScope.() -> Unit = {
        Text("На карту")
    }

    val rowRouteLabel: @Composable RowScope.() -> Unit = {
        Text("Маршрут")
    }

    val continueRoadSearchLabel: @Composable RowScope.() -> Unit = {
        Text("Продолжить поиск по дорогам")
    }

    val continueSearchLabel: @Composable RowScope.() -> Unit = {
        Text("Продолжить поиск")
    }

    /**
     * Like every other label here, its text is hard-coded rather than read from string resources.
     */
    val allResultsLabel: @Composable RowScope.() -> Unit = {
        Text("Все результаты")
    }
}
