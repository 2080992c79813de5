package app.auth

/**
 * The handlers of a running service that its use cases reach back to.
 */
internal interface ServiceState {
    val merchantConfigManager: MerchantConfigManager

    val authUseCase: AuthUseCase

    /** Cleared before each new intent. */
    fun getStateManager(): TimerController

    /** Told when an attempt has succeeded. */
    fun getAuthStateUseCase(): TimerController
}
