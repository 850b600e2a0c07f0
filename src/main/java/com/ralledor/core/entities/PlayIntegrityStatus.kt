/*
 * Six named results a Play Integrity check can take, from NORMAL to UNKNOWN_ERROR.
 */
package com.ralledor.core.entities

enum class PlayIntegrityStatus {
    NORMAL,
    UNRECOGNIZED_VERSION,
    UNEVALUATED,
    SDK_SERVER_ERROR,
    GOOGLE_API_EXCEPTION,
    UNKNOWN_ERROR
}
