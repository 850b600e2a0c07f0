package com.ralledor.core

import com.ralledor.core.entities.AppInfo
import com.ralledor.core.entities.GameLocale
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.storage.MemoryKVStorage
import com.ralledor.core.storage.MutableKVStorage
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * The SDK's shared state. The SDK's start sets the addresses from the shipped settings, the app
 * info and the persistent settings.
 */
object GameContext {
    /**
     * Base address of the SDK's game API.
     */
    var apiBaseUrl = ""

    /**
     * Base address of the partner real-name host, when the settings give one.
     */
    var partnerBaseUrl: String? = null

    private var appInfo = AppInfo()

    var locale = GameLocale(Locale.getDefault().language)

    lateinit var settings: MutableKVStorage

    val thirdPartyTokens = ThirdPartyTokens()

    val systemProperties: Lazy<MutableKVStorage> = lazy { MemoryKVStorage() }

    val systemPropertyStore: MutableKVStorage
        get() = systemProperties.value

    val adjustSettings: Lazy<MutableKVStorage> = lazy { MemoryKVStorage() }

    var player: Player? = null

    /**
     * The signed-in player, as the SDK reads it from its core.
     */
    val currentPlayer: Player?
        get() = player

    var gameRole: GameRole? = null

    private var storedRemoteGameConfigJson = ""
    private var storedRemoteGameConfig: RemoteGameConfig? = null

    fun current(): AppInfo = appInfo

    fun getAppInfo(): AppInfo = appInfo

    /**
     * The app info, as the SDK reads it.
     */
    val clientInfo: AppInfo
        get() = appInfo

    /**
     * Whether the app is a debuggable build.
     */
    fun isDebug(): Boolean = appInfo.debug

    /**
     * The core's engine; its persistent storage is [settings].
     */
    val engine: GameContext
        get() = this

    val persistentStorage: MutableKVStorage
        get() = settings

    fun setAppInfo(info: AppInfo) {
        appInfo = info
    }

    fun getRoleId(): String = gameRole?.roleId ?: ""

    fun getServerId(): String = gameRole?.serverId ?: ""

    /**
     * The remote game config that GameConfigApi stored in settings. It is parsed once per stored
     * copy, so changes made to it (dynamic terms) last until a new copy is stored.
     */
    @Synchronized
    fun remoteGameConfig(): RemoteGameConfig? {
        val json = settings["remoteGameConfig"]
        if (json != storedRemoteGameConfigJson) {
            storedRemoteGameConfig = if (json.isEmpty()) null else RemoteGameConfig(Json.parseToJsonElement(json))
            storedRemoteGameConfigJson = json
        }
        return storedRemoteGameConfig
    }

    fun getRemoteConfig(): RemoteGameConfig? = remoteGameConfig()
}
