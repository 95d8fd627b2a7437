package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once and kept in this object, so every read returns the same instance.
 * Passing it as content lets Compose see an unchanged argument and skip recomposing that slot.
 */
internal object ReachabilityScreenLabels {
    /**
     * RowScope receivers match button-style content slots. The lambdas without a receiver are for
     * plain composable slots.
     */
    val lambda_1383042247: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    val lambda_5361863: @Composable RowScope.() -> Unit = {
        Text("Отмена выбора")
    }

    /**
     * Fixed 32×4 dp spacer with no text, unlike the other entries.
     */
    val lambda1338341083: @Composable () -> Unit = {
        Spacer(Modifier.size(32.dp, 4.dp))
    }

    val lambda_1146811439: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val lambda_510079143: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    /**
     * Same label as the entry above, but a separate instance.
     */
    val lambda_78631882: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    val lambda543850813: @Composable () -> Unit = {
        Text("По времени в пути")
    }

    val lambda600051338: @Composable RowScope.() -> Unit = {
        Text("Карточка")
    }

    val lambda893790043: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    val lambda_289824183: @Composable RowScope.() -> Unit = {
        Text("Маршрут")
    }

    val lambda420554393: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val lambda1947719999: @Composable () -> Unit = {
        Text("Заменить текущий маршрут?")
    }

    val lambda1976231845: @Composable RowScope.() -> Unit = {
        Text("Область")
    }

    val lambda443314886: @Composable RowScope.() -> Unit = {
        Text("Карточка")
    }

    val lambda_755967563: @Composable RowScope.() -> Unit = {
        Text("Настроить")
    }

    val lambda_281380200: @Composable RowScope.() -> Unit = {
        Text("На карту")
    }

    val lambda2033693103: @Composable RowScope.() -> Unit = {
        Text("Маршрут")
    }

    val lambda_1264981482: @Composable RowScope.() -> Unit = {
        Text("Продолжить поиск по дорогам")
    }

    val lambda1225940767: @Composable RowScope.() -> Unit = {
        Text("Продолжить поиск")
    }

    val lambda1456588651: @Composable RowScope.() -> Unit = {
        Text("Все результаты")
    }
}
