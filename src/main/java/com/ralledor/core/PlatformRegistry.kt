package com.ralledor.core

import com.ralledor.core.entities.PlatformConnection

/**
 * The current player's platform connections; null until they are known.
 */
object PlatformRegistry {
    var connections: List<PlatformConnection>? = null
}
