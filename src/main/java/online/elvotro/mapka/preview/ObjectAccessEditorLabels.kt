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
     * The key passed to composableLambdaInstance matches the number in the field name, and
     * every instance here uses a distinct key so the composer can tell the groups apart.
     */
    private var lambda_344397895: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -344397895,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сохранить доступ")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label for the reset action: discard the draft and load the current permissions.
     */
    private var lambda1406381785: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1406381785,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сбросить черновик и загрузить актуальные права")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda_921211649: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -921211649,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Добавить условие И")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda_944352606: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -944352606,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Добавить ещё одно правило")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda861806975: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 861806975,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Отменить выбор получателя")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda2119421792: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2119421792,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Убрать")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shows the same "save access" text as lambda_344397895 but is a separate instance with
     * its own key, so the two uses stay independent.
     */
    private var lambda418605451: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 418605451,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Сохранить доступ")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda1832431545: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1832431545,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Найти человека")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    private var lambda1310918370: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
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
    private var lambda154409976: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 154409976,
        tracked = false,
        block = @Composable {
            // Hint text saying the value must match exactly.
            Text("Значение должно точно совпадать")
        },
    ) as Function2<Composer, Int, Unit>

    private var lambda1632530619: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1632530619,
        tracked = false,
        block = @Composable {
            // Describes the field as the email of one specific recipient.
            Text("Email конкретного получателя")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Each getter returns the stored instance, so repeated calls hand out the same object; the
     * getters are ordered by their names as strings, not by field order.
     */
    public fun `getLambda$_344397895$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda_344397895

    public fun `getLambda$_921211649$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda_921211649

    public fun `getLambda$_944352606$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda_944352606

    public fun `getLambda$1310918370$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda1310918370

    public fun `getLambda$1406381785$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda1406381785

    public fun `getLambda$154409976$app_release`(): Function2<Composer, Int, Unit> = lambda154409976

    public fun `getLambda$1632530619$app_release`(): Function2<Composer, Int, Unit> = lambda1632530619

    public fun `getLambda$1832431545$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda1832431545

    public fun `getLambda$2119421792$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda2119421792

    public fun `getLambda$418605451$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda418605451

    /**
     * Last getter; every field has exactly one getter, and although the fields are declared
     * var, nothing in the object ever reassigns them.
     */
    public fun `getLambda$861806975$app_release`(): Function3<RowScope, Composer, Int, Unit> = lambda861806975
}
