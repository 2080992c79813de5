package app.init

/**
 * The client whose info goes out with every request; requests register with it as listeners.
 */
interface CredentialClient {
    interface Listener
}
