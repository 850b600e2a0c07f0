/*
 * Request methods whose names RestfulHttpEngine hands to HttpURLConnection as they stand.
 */
package com.ralledor.core.network

enum class HttpMethod {
    GET,
    POST
}
