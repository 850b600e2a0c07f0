package com.ralledor.core.entities

/**
 * Why an ad show failed, or NoError.
 */
enum class AdErrorType {
    NoError,
    ADNotReady,
    MediationError,
    InternalError
}

enum class AdMediation {
    APPLOVIN_MAX
}

enum class AdType {
    APPOPEN,
    REWARDED
}

/**
 * The game's settings for one show.
 */
data class AdParams(val placement: String)
