/*
 * Contract for receiving a list of languages and a request to go back.
 */
package sylatro.ua.qfer.view

import java.util.ArrayList

import sylatro.ua.qfer.response.Language

interface ChooseLanguageView: BaseView {
    fun setLanguages(languages: ArrayList<Language>)
    fun goToBack()
}
