/*
 * Profile update contract delivering an alert message and the changed fields, each of which may be
 * null.
 */
package sylatro.ua.qfer.view

interface ProfileUpdatedView: BaseView {
    /**
     * isUpdated defaults to false, so callers may omit it.
     */
    fun showUpdatedAlert(message: String, isUpdated: Boolean = false)
    fun updated(emailChanged: String?, nameChanged: String?, surnameChanged: String?, languageChanged: String?, birthdayChanged: String?, phoneChanged: String?)
}
