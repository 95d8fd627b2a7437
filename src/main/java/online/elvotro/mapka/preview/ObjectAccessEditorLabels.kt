/*
 * Holds eleven composable lambdas, each created once when its object is first accessed and each
 * rendering one fixed Russian text label. Nine take a RowScope receiver, so they fit row-scoped
 * content slots; two take no receiver and fit plain composable slots. Callers reach them through
 * the public getters, so every recomposition reuses the same function object instead of allocating
 * a new lambda. The lambdas capture nothing, and each is built with tracked = false.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by ObjectAccessEditor.
/**
 * Groups the cached lambdas for the object-access editor; all of its fields are initialised
 * together the first time any getter is called.
 */
@Suppress("UNCHECKED_CAST")
object ObjectAccessEditorLabels {
    /**
     * Every instance here uses a distinct key passed to composableLambdaInstance, so the
     * composer can tell the groups apart.
     */
    private var saveAccessButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -344397895,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сохранить доступ")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label for the reset action: discard the draft and load the current permissions.
     */
    private var resetDraftButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1406381785,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сбросить черновик и загрузить актуальные права")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var addAndConditionButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -921211649,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Добавить условие И")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var addAnotherRuleButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -944352606,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Добавить ещё одно правило")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var clearRecipientButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 861806975,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Отменить выбор получателя")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var removeButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2119421792,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Убрать")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shows the same "save access" text as saveAccessButton but is a separate instance with
     * its own key, so the two uses stay independent.
     */
    private var secondSaveAccessButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 418605451,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сохранить доступ")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var findPersonButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1832431545,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Найти человека")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var removeRuleButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1310918370,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Убрать правило")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 carries only the Composer and the changed-flags Int; with no RowScope receiver
     * this fits any slot that takes a plain composable.
     */
    private var exactValueHint: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 154409976,
        tracked = false,
        block = @Composable {
            // Hint text saying the value must match exactly.
            Text("Значение должно точно совпадать")
        },
    ) as Function2<Composer, Int, Unit>

    private var recipientEmailLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1632530619,
        tracked = false,
        block = @Composable {
            // Describes the field as the email of one specific recipient.
            Text("Email конкретного получателя")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Each getter returns the stored instance, so repeated calls hand out the same object.
     */
    public fun getSaveAccessButton(): Function3<RowScope, Composer, Int, Unit> = saveAccessButton

    public fun getAddAndConditionButton(): Function3<RowScope, Composer, Int, Unit> = addAndConditionButton

    public fun getAddAnotherRuleButton(): Function3<RowScope, Composer, Int, Unit> = addAnotherRuleButton

    public fun getRemoveRuleButton(): Function3<RowScope, Composer, Int, Unit> = removeRuleButton

    public fun getResetDraftButton(): Function3<RowScope, Composer, Int, Unit> = resetDraftButton

    public fun getExactValueHint(): Function2<Composer, Int, Unit> = exactValueHint

    public fun getRecipientEmailLabel(): Function2<Composer, Int, Unit> = recipientEmailLabel

    public fun getFindPersonButton(): Function3<RowScope, Composer, Int, Unit> = findPersonButton

    public fun getRemoveButton(): Function3<RowScope, Composer, Int, Unit> = removeButton

    public fun getSecondSaveAccessButton(): Function3<RowScope, Composer, Int, Unit> = secondSaveAccessButton

    /**
     * Last getter; every field has exactly one getter, and although the fields are declared
     * var, nothing in the object ever reassigns them.
     */
    public fun getClearRecipientButton(): Function3<RowScope, Composer, Int, Unit> = clearRecipientButton
}
