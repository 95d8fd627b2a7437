/*
 * Delegates JSON suggestion parsing to RouteSuggestion.parse with the selected points and request
 * id.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

internal fun parseSuggestion(
    response: JSONObject,
    selected: List<RoutePoint>,
    requestId: String,
): RouteSuggestion = RouteSuggestion.parse(response, selected, requestId)
