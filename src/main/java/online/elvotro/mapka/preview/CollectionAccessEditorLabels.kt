package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no RowScope receiver, so it fits a plain composable slot such as a field label.
 */
internal val `lambda-1705328943`: @Composable () -> Unit = { Text(text = "Email конкретного получателя") }

/**
 * The RowScope receiver matches row-style content slots such as button content. Each label is
 * created once here and shared by every caller.
 */
internal val `lambda-94675103`: @Composable RowScope.() -> Unit = { Text(text = "Найти человека") }

internal val `lambda-1171445007`: @Composable RowScope.() -> Unit = { Text(text = "Убрать правило") }

internal val `lambda-1878632687`: @Composable RowScope.() -> Unit = { Text(text = "Убрать условие") }

internal val `lambda-1283472396`: @Composable RowScope.() -> Unit = { Text(text = "Добавить условие И") }

internal val `lambda-718485267`: @Composable RowScope.() -> Unit = { Text(text = "Добавить правило в черновик") }

internal val `lambda-503840531`: @Composable RowScope.() -> Unit = { Text(text = "Сохранить доступ") }

internal val `lambda-372470770`: @Composable RowScope.() -> Unit = { Text(text = "Сбросить черновик и обновить права") }
