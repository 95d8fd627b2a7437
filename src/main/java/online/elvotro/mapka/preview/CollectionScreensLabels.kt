package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static composable lambdas used by the collection screens.
internal object CollectionScreensLabels {
    /**
     * Each val holds one lambda that captures nothing, built once with the object, so every use
     * shares that instance instead of creating a new lambda on each recomposition.
     */
    internal val `lambda$2090825792`: @Composable () -> Unit = {
        Text("Доступные")
    }
    internal val `lambda$2116797979`: @Composable () -> Unit = {
        Text("Мои")
    }
    internal val `lambda$2081449234`: @Composable () -> Unit = {
        Text("Можно менять")
    }
    internal val `lambda$_797999924`: @Composable () -> Unit = {
        Text("Идентификатор коллекции")
    }
    /**
     * Labels with a RowScope receiver fit RowScope content slots such as Button content. The plain
     * () -> Unit ones fit slots like a text field label or a dialog title.
     */
    internal val `lambda$_1877596774`: @Composable RowScope.() -> Unit = {
        Text("Открыть по идентификатору")
    }
    internal val `lambda$56893445`: @Composable RowScope.() -> Unit = {
        Text("Создать коллекцию")
    }
    internal val `lambda$_1061320422`: @Composable RowScope.() -> Unit = {
        Text("Войти для создания коллекций")
    }
    internal val `lambda$_1307773186`: @Composable RowScope.() -> Unit = {
        Text("Открыть коллекцию")
    }
    internal val `lambda$1644123015`: @Composable RowScope.() -> Unit = {
        Text("Загрузить ещё")
    }
    internal val `lambda$_455931457`: @Composable RowScope.() -> Unit = {
        Text("Обновить список")
    }
    internal val `lambda$1780717731`: @Composable () -> Unit = {
        Text("Название")
    }
    internal val `lambda$241727386`: @Composable () -> Unit = {
        Text("Описание")
    }
    internal val `lambda$_1414816317`: @Composable RowScope.() -> Unit = {
        Text("Сбросить черновик и обновить")
    }
    internal val `lambda$_25990080`: @Composable RowScope.() -> Unit = {
        Text("Скопировать идентификатор")
    }
    internal val `lambda$792490316`: @Composable RowScope.() -> Unit = {
        Text("Показать состав на карте")
    }
    internal val `lambda$167256127`: @Composable RowScope.() -> Unit = {
        Text("Маршрут по коллекции")
    }
    internal val `lambda$1324090173`: @Composable RowScope.() -> Unit = {
        Text("Открыть объект")
    }
    internal val `lambda$1617582552`: @Composable RowScope.() -> Unit = {
        Text("Исключить из этой коллекции")
    }
    internal val `lambda$_54084744`: @Composable RowScope.() -> Unit = {
        Text("Загрузить ещё объекты")
    }
    internal val `lambda$_858841751`: @Composable RowScope.() -> Unit = {
        Text("Обновить коллекцию")
    }
    internal val `lambda$_186408489`: @Composable RowScope.() -> Unit = {
        Text("Изменить название и описание")
    }
    internal val `lambda$_318732234`: @Composable RowScope.() -> Unit = {
        Text("Настроить доступ к коллекции")
    }
    /**
     * Only this label reads MaterialTheme.colorScheme.error, so it follows the current theme's
     * error colour. The deletion confirm label below keeps the default text colour.
     */
    internal val `lambda$885117833`: @Composable RowScope.() -> Unit = {
        Text("Удалить коллекцию", color = MaterialTheme.colorScheme.error)
    }
    internal val `lambda$1033175648`: @Composable RowScope.() -> Unit = {
        Text("Исключить")
    }
    /**
     * Same text as the later "Отмена" label but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val `lambda$_672953954`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val `lambda$897983556`: @Composable () -> Unit = {
        Text("Исключить ссылку?")
    }
    internal val `lambda$_1808623104`: @Composable RowScope.() -> Unit = {
        Text("Удалить коллекцию")
    }
    internal val `lambda$_209474046`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val `lambda$311535004`: @Composable () -> Unit = {
        Text("Удалить коллекцию?")
    }
    /**
     * The delete warning says the collection and its links go, standalone objects and other
     * collections stay, and the app can't restore it.
     */
    internal val `lambda$1111109533`: @Composable () -> Unit = {
        Text("Будут удалены эта подборка и её ссылки. Самостоятельные объекты и другие коллекции сохранятся. Восстановить подборку через приложение нельзя.")
    }
}
