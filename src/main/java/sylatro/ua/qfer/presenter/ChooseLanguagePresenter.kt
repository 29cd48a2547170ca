/*
 * One-method contract, getLanguages, taking no arguments and returning nothing.
 */
package sylatro.ua.qfer.presenter

interface ChooseLanguagePresenter {
    fun getLanguages()
}
