package com.ralledor.core.reasons

/**
 * Why a real-name check on the partner host did not pass.
 */
class HHGamesUnRealNameReason(message: String) : Throwable(message)
