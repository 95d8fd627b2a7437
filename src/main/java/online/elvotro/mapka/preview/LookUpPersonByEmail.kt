/*
 * Posts the entered email to the object's recipients endpoint. It adds the returned person to the
 * list and selects them with kind "user". Failures become a message.
 */
package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun lookUpPersonByEmail(
    account: AccountViewModel,
    objectId: String,
    people: SnapshotStateList<JSONObject>,
    emailState: MutableState<String>,
    kindState: MutableState<String>,
    idState: MutableState<String>,
    messageState: MutableState<String?>
) {
    try {
        val body = JSONObject().put("email", emailState.value)
        val response = account.objectRequest(
            "objects/$objectId/recipients",
            "POST",
            body
        )
        // A missing "person" or "id" key throws and falls through to the generic failure text.
        val person = response.getJSONObject("person")
        people.add(person)
        kindState.value = "user"
        idState.value = person.getString("id")
        // A null message signals success.
        messageState.value = null
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of becoming an error message.
        throw e
    } catch (e: Exception) {
        // An AccountProblem's own message is shown; any other exception gets the generic text.
        messageState.value = if (e is AccountProblem) {
            e.message
        } else {
            "Не удалось найти пользователя."
        }
    }
}
