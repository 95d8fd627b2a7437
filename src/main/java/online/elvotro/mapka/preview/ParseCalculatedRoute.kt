/*
 * Parses a calculated route's JSON into a RouteResult through RouteResult.parse.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

internal fun parseCalculatedRoute(raw: JSONObject): RouteResult = RouteResult.parse(raw)
