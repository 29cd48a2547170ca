/*
 * One call taking a code, a nullable dateUpdated string and a profile-setting flag.
 */
package sylatro.ua.qfer.presenter

interface LocalizationPresenter {
    fun getLocalization(code: String, dateUpdated: String?, isProfileSetting: Boolean)
}
