/*
 * Holds fixed label lambdas for the geolocation screens in one shared object. Each lambda wraps a
 * single Text with no modifier or style, so it takes whatever text style the surrounding slot
 * provides. Most have a RowScope receiver for button content, and five have none, so they fit
 * plain composable slots. The object has no state and needs no call order: callers read a property
 * and pass it as a slot argument. The wording is in string literals, not resources, so rewording
 * or translating a label means editing it here.
 */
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
    val allowSelectedModeButton: @Composable RowScope.() -> Unit = { Text("Разрешить выбранный режим") }
    /**
     * Only the visible text is defined here. What pressing the button does comes from the onClick
     * at the call site.
     */
    val findPersonButton: @Composable RowScope.() -> Unit = { Text("Найти человека") }
    val deleteFromPhoneButton: @Composable RowScope.() -> Unit = { Text("Удалить с телефона") }
    val retrySaveButton: @Composable RowScope.() -> Unit = { Text("Повторить сохранение") }
    val allowButton: @Composable RowScope.() -> Unit = { Text("Разрешить") }
    /**
     * GroupScreensLabels also defines confirmButton, cancelButton, loadMoreButton and
     * refreshButton with the same text. Those are separate instances, so rewording one object's
     * labels leaves the other's unchanged.
     */
    val confirmButton: @Composable RowScope.() -> Unit = { Text("Подтвердить") }
    val startRecordingOnPhoneButton: @Composable RowScope.() -> Unit = { Text("Начать запись на телефоне") }
    val getFreshPositionButton: @Composable RowScope.() -> Unit = { Text("Получить свежую позицию") }
    val trackNameLabel: @Composable () -> Unit = { Text("Название записи") }
    val backButton: @Composable RowScope.() -> Unit = { Text("Назад") }
    val saveOnServerButton: @Composable RowScope.() -> Unit = { Text("Сохранить на сервере") }
    /**
     * This is also receiver-less, which matches a title slot rather than button content.
     */
    val confirmActionTitle: @Composable () -> Unit = { Text("Подтвердите действие") }
    val removeRecipientButton: @Composable RowScope.() -> Unit = { Text("Убрать получателя") }
    val createZoneOnPhoneButton: @Composable RowScope.() -> Unit = { Text("Создать зону на телефоне") }
    val findNearbyButton: @Composable RowScope.() -> Unit = { Text("Найти рядом") }
    val clearEventsButton: @Composable RowScope.() -> Unit = { Text("Очистить события") }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val stopRecordingButton: @Composable RowScope.() -> Unit = { Text("Остановить запись") }
    val startZoneWatchButton: @Composable RowScope.() -> Unit = { Text("Запустить наблюдение зон") }
    val openButton: @Composable RowScope.() -> Unit = { Text("Открыть") }
    val loadMoreButton: @Composable RowScope.() -> Unit = { Text("Загрузить ещё") }
    val turnOffAllGeolocationButton: @Composable RowScope.() -> Unit = { Text("Выключить всю геолокацию") }
    val personEmailLabel: @Composable () -> Unit = { Text("Email человека") }
    val deleteZoneButton: @Composable RowScope.() -> Unit = { Text("Удалить зону") }
    val addAnotherRecipientButton: @Composable RowScope.() -> Unit = { Text("Добавить ещё получателя") }
    val showOnMapButton: @Composable RowScope.() -> Unit = { Text("Показать на карте") }
    val changeAccessButton: @Composable RowScope.() -> Unit = { Text("Изменить доступ") }
    val showMeOnMapButton: @Composable RowScope.() -> Unit = { Text("Показать меня на карте") }
    val removeConditionButton: @Composable RowScope.() -> Unit = { Text("Убрать условие") }
    val denyButton: @Composable RowScope.() -> Unit = { Text("Не разрешать") }
    val refreshPeopleOnMapButton: @Composable RowScope.() -> Unit = { Text("Обновить людей на карте") }
    val getSearchPositionButton: @Composable RowScope.() -> Unit = { Text("Получить позицию для поиска") }
    val availableButton: @Composable RowScope.() -> Unit = { Text("Доступные") }
    val showCenterButton: @Composable RowScope.() -> Unit = { Text("Показать центр") }
    val refreshButton: @Composable RowScope.() -> Unit = { Text("Обновить") }
    val deleteFromServerButton: @Composable RowScope.() -> Unit = { Text("Удалить с сервера") }
    val stopMyBroadcastButton: @Composable RowScope.() -> Unit = { Text("Остановить мою трансляцию") }
    val nextPageButton: @Composable RowScope.() -> Unit = { Text("Следующая страница") }
    val addAndConditionButton: @Composable RowScope.() -> Unit = { Text("Добавить условие И") }
    val showPathOnMapButton: @Composable RowScope.() -> Unit = { Text("Показать путь на карте") }
    /**
     * Keeping the type as () -> Unit lets this be passed as a label parameter. Adding a RowScope
     * receiver would break those call sites.
     */
    val newZoneNameLabel: @Composable () -> Unit = { Text("Название новой зоны") }
    val checkAndroidPermissionButton: @Composable RowScope.() -> Unit = { Text("Проверить разрешение Android") }
    val cancelChoiceButton: @Composable RowScope.() -> Unit = { Text("Отменить выбор") }
    val broadcastNameLabel: @Composable () -> Unit = { Text("Название передачи") }
    val stopZoneWatchButton: @Composable RowScope.() -> Unit = { Text("Остановить наблюдение зон") }
    val findMyPositionButton: @Composable RowScope.() -> Unit = { Text("Определить моё положение") }
    val stopButton: @Composable RowScope.() -> Unit = { Text("Остановить") }
    /**
     * New entries added here should also capture nothing, so that one shared instance stays
     * correct for every caller.
     */
    val myBroadcastsButton: @Composable RowScope.() -> Unit = { Text("Мои передачи") }
}
