/*
 * Contract with a single callback signalling that a profile has loaded.
 */
package sylatro.ua.qfer.view

interface LoginView: BaseView {
    fun profileLoaded()
}
