/*
 * updateProfile takes six nullable strings; getProfile takes no arguments.
 */
package sylatro.ua.qfer.presenter

interface ProfilePresenter {
    fun updateProfile(email: String?, name: String?, surname: String?, language: String?, birthday: String?, phone: String?)
    fun getProfile()
}
