/*
 * Parses a rerouting response's JSON into a RouteResult through RouteResult.parse.
 */
package online.elvotro.mapka.preview

import org.json.JSONObject

internal fun parseRerouteResult(raw: JSONObject): RouteResult = RouteResult.parse(raw)
