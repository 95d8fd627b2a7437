package online.elvotro.mapka.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Card content for one group member: name, status, e-mail and the owner's moderation controls.
@Composable
private fun ColumnScope.GroupDetailContent(
    group: JSONObject, isOwner: Boolean, isCurrent: Boolean,
    selected: MutableState<Pair<String, JSONObject>?>,
    vm: GroupsViewModel,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(group.getString("name"), style = MaterialTheme.typography.titleMedium)
        // The owner flag takes precedence over whatever status the record holds.
        Text(if (group.optBoolean("owner")) "Владелец" else memberStatus(group.optString("status")))
        if (isOwner) Text(group.optString("email"), style = MaterialTheme.typography.bodySmall)
        // Moderation controls appear only for the owner viewing another member who is not the
        // group owner.
        if (isOwner && !isCurrent && !group.optBoolean("owner")) {
            val userPayload = JSONObject().put("user_id", group.getString("id"))
            // getString throws if "status" or "id" is missing, so every record reaching these
            // controls must have both; any other status shows no controls.
            when (group.getString("status")) {
                "member" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val checked = group.optBoolean("can_create")
                        // Copies userPayload before adding can_create, so the shared object
                        // captured by the transfer, remove and block lambdas never carries that
                        // key.
                        val onCreatePermission = remember(vm, userPayload) {
                            { enabled: Boolean -> vm.action("create_permission", JSONObject(userPayload.toString()).put("can_create", enabled)) }
                        }
                        // Every control here is disabled while vm.busy, so no new action can start
                        // until it clears.
                        Checkbox(checked, onCreatePermission, enabled = !vm.busy)
                        Text("Может создавать объекты и коллекции группы", Modifier.weight(1f))
                    }
                    // Transfer, remove and block are confirmed in a dialog before being sent.
                    val onTransfer = remember(selected, userPayload) { { selected.value = ("transfer" to userPayload) } }
                    MapkTextButton(onTransfer, enabled = !vm.busy) { Text("Передать") }
                    val onRemove = remember(selected, userPayload) { { selected.value = ("remove" to userPayload) } }
                    MapkTextButton(onRemove, enabled = !vm.busy) { Text("Удалить") }
                    val onBlock = remember(selected, userPayload) { { selected.value = ("block" to userPayload) } }
                    MapkTextButton(onBlock, enabled = !vm.busy) { Text("Заблокировать") }
                }
                "invited" -> {
                    // Cancelling an invite sends the same "reject" action as declining a join
                    // request.
                    val onRejectInvite = remember(vm, userPayload) { { vm.action("reject", userPayload) } }
                    MapkTextButton(onRejectInvite, enabled = !vm.busy) { Text("Отменить") }
                }
                "requested" -> {
                    val onApprove = remember(vm, userPayload) { { vm.action("approve", userPayload) } }
                    MapkTextButton(onApprove, enabled = !vm.busy) { Text("Принять") }
                    val onReject = remember(vm, userPayload) { { vm.action("reject", userPayload) } }
                    MapkTextButton(onReject, enabled = !vm.busy) { Text("Отклонить") }
                }
                "blocked" -> {
                    val onUnblock = remember(vm, userPayload) { { vm.action("unblock", userPayload) } }
                    MapkTextButton(onUnblock, enabled = !vm.busy) { Text("Разблокировать") }
                }
            }
        }
    }
}

// Confirms a pending member action: closes the dialog, then sends the action.
private fun confirmDetailAction(
    vm: GroupsViewModel, action: String, payload: JSONObject,
    selected: MutableState<Pair<String, JSONObject>?>,
) {
    // Clearing the selection first means the dialog is closed before the action is sent.
    selected.value = null
    vm.action(action, payload)
}
