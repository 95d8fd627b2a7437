package online.elvotro.mapka.preview

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

	private fun readStateText(state: MutableState<String?>): String? {
	    return state.value
	}

	private fun readStateText2(state: MutableState<String?>): String? {
		return state.value
	}

	private fun invokeWithCoordinates(
	    append: (Double, Double) -> Unit,
	    value: JSONObject,
	    action: () -> Unit
	) = append(value.getDouble("latitude"), value.getDouble("longitude")).also {
		action()
	}

	private fun requestNearbyFix(
	    action: (Boolean) -> Unit,
	    state: MutableState<String?>,
	) {
		when {
			GeoRuntime.allowed("nearby") -> action(false).run {
			    GeoRuntime.requestFix()
			}
			else ->
				   setStringState(state, "nearby")
		}
	}

	private fun invokeWithId(
		action: (String) -> Unit,
		value: JSONObject,
		block: () -> Unit
	): Unit = action(value.getString("id")).also{ block() }

	private fun applyFlag(
	    value: String,
	    action: (Boolean) -> Unit,
	    state: MutableState<String?>,
	) {
	    GeoRuntime.setFlag(value, true)
	    // The state is cleared before the callback runs.
	    setStringState(state, null)
	    // "upload" leaves the callback untouched
	    if (value.startsWith("bg_") || value == "zone_notifications") action(true)
	    else if (value != "upload") action(false)
	}

	private fun clearAndRun(onAdd: () -> Unit, action: MutableState<Pair<String, () -> Unit>?>){
		setPairState(action, null)
		onAdd()
    }
	fun geoDistance(points: List<JSONObject>): String {
		var distance = 0.0
		points.zipWithNext().forEach { (previous, current) ->
			val elapsed = current.getLong("time") - previous.getLong("time")
			// Skips a pair when time does not increase, the gap exceeds 120000 ms, or either
			// accuracy is above 100. The lower bound of 1 also keeps the speed division below from
			// dividing by zero.
			if (
				elapsed !in 1..120_000 ||
				previous.getDouble("accuracy") > 100 ||
				current.getDouble("accuracy") > 100
			) return@forEach
			val segment = GeoRuntime.distance(
				previous.getDouble("latitude"), previous.getDouble("longitude"),
				current.getDouble("latitude"), current.getDouble("longitude")
			)
			// Speed is distance per second, for example 500 over 10000 ms gives 50, which is
			// counted. A pair at 100 or more is dropped as a jump.
			val speed = segment / (elapsed / 1000.0)
			if (speed < 100) distance += segment
		}
		return "около ${String.format("%.2f", distance / 1000)} км по качественным измерениям; разрывы не учитываются"
	}

	fun geoAudience(rules: JSONArray, model: GeoViewModel): String {
    // No rules means only the owner; several rules are alternatives.
    return if (rules.length() == 0) "Только я" else rules.objects().joinToString("; ИЛИ ") { rule ->
        val kind = rule.getString("principal_kind")
        val value = rule.optString("principal_id")
        val options = model.options
        val groups = options?.optJSONArray("groups")?.objects().orEmpty()
        val selectedGroup = groups.find { it.getString("id") == value }
        val definition = options?.optJSONArray("definitions")?.objects()?.find { it.getString("id") == value }
        // A blank group id or the literal text "null" counts as no group. An unknown id is shown
        // as the raw id.
        val definitionGroup = definition?.optString("group_id")?.takeUnless { it.isBlank() || it == "null" }?.let { id -> groups.find { it.getString("id") == id }?.optString("name") ?: id }
        val subject = when (kind) {
            "user" -> model.people.find { it.getString("id") == value }?.getString("email") ?: "Человек $value"
            "group" -> "Группа «${selectedGroup?.optString("name") ?: value}»"
            "public" -> "Все, включая гостей"
            else -> "${definition?.optString("name") ?: value}${if (definitionGroup == null)" (общая роль/свойство)" else " (группа «$definitionGroup»)"}${if (kind == "attribute") " = ${rule.optString("value")}" else ""}"
        }
        // Each condition is wrapped in a one-item array, so the recursion never prints "Только я",
        // and nested conditions chain further with " И ".
        subject + rule.optJSONArray("conditions")?.objects()?.joinToString("") { condition -> " И ${geoAudience(JSONArray().put(condition), model)}" }.orEmpty()
    }
}
