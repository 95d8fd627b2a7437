/*
 * Fixed Russian captions for a collection access editor, kept as composable lambdas. The RowScope
 * receiver fits the content slot of Material3 buttons.
 */
package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * With no receiver, this fits slots such as a text field label, not button content.
 */
internal val collectionAccessRecipientEmailLabel: @Composable () -> Unit = { Text(text = "Email конкретного получателя") }

internal val collectionAccessFindPersonButton: @Composable RowScope.() -> Unit = { Text(text = "Найти человека") }

internal val collectionAccessRemoveRuleButton: @Composable RowScope.() -> Unit = { Text(text = "Убрать правило") }

internal val collectionAccessRemoveConditionButton: @Composable RowScope.() -> Unit = { Text(text = "Убрать условие") }

internal val collectionAccessAddAndConditionButton: @Composable RowScope.() -> Unit = { Text(text = "Добавить условие И") }

internal val collectionAccessAddRuleToDraftButton: @Composable RowScope.() -> Unit = { Text(text = "Добавить правило в черновик") }

internal val collectionAccessSaveButton: @Composable RowScope.() -> Unit = { Text(text = "Сохранить доступ") }

/**
 * The caption says one action both resets the draft and refreshes the permissions.
 */
internal val collectionAccessResetDraftButton: @Composable RowScope.() -> Unit = { Text(text = "Сбросить черновик и обновить права") }
