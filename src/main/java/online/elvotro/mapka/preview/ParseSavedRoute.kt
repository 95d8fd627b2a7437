/*
 * Parses a saved route's JSON into a RouteResult through RouteResult.parse.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

internal suspend fun parseSavedRoute(raw: JSONObject): RouteResult = RouteResult.parse(raw)
