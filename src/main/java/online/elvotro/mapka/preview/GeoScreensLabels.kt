package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when this object is first loaded, and every caller gets the same
 * instance. Compose compares composable parameters between recompositions, so a stable instance
 * lets a caller skip recomposing these slots. A lambda written inline could be recreated on each
 * pass. None of these lambdas captures any state, so one shared copy serves every use.
 */
internal object GeoScreensLabels {
    /**
     * RowScope receivers match slots whose content is laid out in a row, such as the content of a
     * material3 Button. Changing a label here changes it everywhere this instance is passed.
     */
    val lambda18842083: @Composable RowScope.() -> Unit = { Text("Разрешить выбранный режим") }
    val lambda124706136: @Composable RowScope.() -> Unit = { Text("Найти человека") }
    val lambda159341222: @Composable RowScope.() -> Unit = { Text("Удалить с телефона") }
    val lambda188282911: @Composable RowScope.() -> Unit = { Text("Повторить сохранение") }
    val lambda213663488: @Composable RowScope.() -> Unit = { Text("Разрешить") }
    val lambda390903936: @Composable RowScope.() -> Unit = { Text("Подтвердить") }
    val lambda439812291: @Composable RowScope.() -> Unit = { Text("Начать запись на телефоне") }
    val lambda488614773: @Composable RowScope.() -> Unit = { Text("Получить свежую позицию") }
    val lambda499615424: @Composable () -> Unit = { Text("Название записи") }
    val lambda639037473: @Composable RowScope.() -> Unit = { Text("Назад") }
    val lambda649100854: @Composable RowScope.() -> Unit = { Text("Сохранить на сервере") }
    val lambda716363036: @Composable () -> Unit = { Text("Подтвердите действие") }
    val lambda750760650: @Composable RowScope.() -> Unit = { Text("Убрать получателя") }
    val lambda767021823: @Composable RowScope.() -> Unit = { Text("Создать зону на телефоне") }
    val lambda896319977: @Composable RowScope.() -> Unit = { Text("Найти рядом") }
    val lambda1043499507: @Composable RowScope.() -> Unit = { Text("Очистить события") }
    val lambda1065415298: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val lambda1224712986: @Composable RowScope.() -> Unit = { Text("Остановить запись") }
    val lambda1244618533: @Composable RowScope.() -> Unit = { Text("Запустить наблюдение зон") }
    val lambda1252709171: @Composable RowScope.() -> Unit = { Text("Открыть") }
    val lambda1260219847: @Composable RowScope.() -> Unit = { Text("Загрузить ещё") }
    val lambda1263551959: @Composable RowScope.() -> Unit = { Text("Выключить всю геолокацию") }
    val lambda1288475242: @Composable () -> Unit = { Text("Email человека") }
    val lambda1294503824: @Composable RowScope.() -> Unit = { Text("Удалить зону") }
    val lambda1312840689: @Composable RowScope.() -> Unit = { Text("Добавить ещё получателя") }
    val lambda1336377890: @Composable RowScope.() -> Unit = { Text("Показать на карте") }
    val lambda1449879098: @Composable RowScope.() -> Unit = { Text("Изменить доступ") }
    val lambda1531652969: @Composable RowScope.() -> Unit = { Text("Показать меня на карте") }
    val lambda1665120204: @Composable RowScope.() -> Unit = { Text("Убрать условие") }
    val lambda1669982722: @Composable RowScope.() -> Unit = { Text("Не разрешать") }
    val lambda1687195249: @Composable RowScope.() -> Unit = { Text("Обновить людей на карте") }
    val lambda1702309696: @Composable RowScope.() -> Unit = { Text("Получить позицию для поиска") }
    val lambda1714794954: @Composable RowScope.() -> Unit = { Text("Доступные") }
    val lambda1772308697: @Composable RowScope.() -> Unit = { Text("Показать центр") }
    val lambda1793055370: @Composable RowScope.() -> Unit = { Text("Обновить") }
    val lambda1829920509: @Composable RowScope.() -> Unit = { Text("Удалить с сервера") }
    val lambda1885953604: @Composable RowScope.() -> Unit = { Text("Остановить мою трансляцию") }
    val lambda1908549433: @Composable RowScope.() -> Unit = { Text("Следующая страница") }
    val lambda1911457809: @Composable RowScope.() -> Unit = { Text("Добавить условие И") }
    val lambda1967533521: @Composable RowScope.() -> Unit = { Text("Показать путь на карте") }
    val lambda1969716095: @Composable () -> Unit = { Text("Название новой зоны") }
    val lambda1972744712: @Composable RowScope.() -> Unit = { Text("Проверить разрешение Android") }
    val lambda1978111826: @Composable RowScope.() -> Unit = { Text("Отменить выбор") }
    val lambda2017609958: @Composable () -> Unit = { Text("Название передачи") }
    val lambda2029519228: @Composable RowScope.() -> Unit = { Text("Остановить наблюдение зон") }
    val lambda2054413307: @Composable RowScope.() -> Unit = { Text("Определить моё положение") }
    val lambda2117391137: @Composable RowScope.() -> Unit = { Text("Остановить") }
    val lambda2140096975: @Composable RowScope.() -> Unit = { Text("Мои передачи") }
}
