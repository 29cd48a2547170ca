/*
 * Loads and updates the user's profile on the server. getProfile stores the returned User in
 * TempDataStorage.user, and updateProfile sends the six fields, then tells the view and posts a
 * LanguageUpdated event on the EventBus. The view is optional and is checked against LoginView or
 * ProfileUpdatedView, so a caller with a null view, as in the order share flow, gets only these
 * side effects. Requests run on IO and deliver on the main thread; timeouts retry at once and
 * unknown hosts show a retry dialog.
 */
package sylatro.ua.qfer.presenter.impl

import android.app.AlertDialog
import android.content.Context
import org.greenrobot.eventbus.EventBus
import sylatro.ua.qfer.event.LanguageUpdated
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.ProfilePresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.BaseView
import sylatro.ua.qfer.view.LoginView
import sylatro.ua.qfer.view.ProfileUpdatedView
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * view may be null. Every call back into it sits behind an is-check, which also smart-casts it to
 * the needed view type.
 */
class ProfilePresenterImpl (val context: Context, private val view: BaseView?): BasePresenter (context),
    ProfilePresenter {

    override fun getProfile() {
        apiService.getProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<User>() {
                override fun onError(e: Throwable) {
                    // A timeout retries at once and without limit. Other errors, apart from
                    // unknown host, go to the base handler.
                    if (e is SocketTimeoutException) {
                        getProfile()
                    } else if (e is UnknownHostException) {
                        AlertDialog.Builder(context)
                            .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                            .setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
                                getProfile()
                                dialog.dismiss()
                            }.show()
                    } else {
                        super.onError(e)
                    }
                }

                override fun onNext(response: User) {
                    // The user is stored before the view callback, so it is already in
                    // TempDataStorage when profileLoaded runs.
                    TempDataStorage.user = response
                    if (view is LoginView) {
                        view.profileLoaded()
                    }
                }
            })
    }

    override fun updateProfile(
        email: String?,
        name: String?,
        surname: String?,
        language: String?,
        birthday: String?,
        phone: String?
    ) {
        apiService.updateProfile(email, name, surname, language, birthday, phone)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .doOnSubscribe { startLoading() }
            .doOnCompleted { stopLoading() }
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                override fun onError(e: Throwable) {
                    // stopLoading is needed here because doOnCompleted does not run on error. A
                    // timeout retry then starts loading again through doOnSubscribe.
                    stopLoading()
                    if (e is SocketTimeoutException) {
                        updateProfile(email, name, surname, language, birthday, phone)
                    } else if (e is UnknownHostException) {
                        AlertDialog.Builder(context)
                            .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                            .setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
                                updateProfile(email, name, surname, language, birthday, phone)
                                dialog.dismiss()
                            }.show()
                    } else {
                        super.onError(e)
                    }
                }

                override fun onNext(response: Base<String>) {
                    if (view is ProfileUpdatedView) {
                        view.updated(email, name, surname, language, birthday, phone)
                        // The alert shows only when both message and checkEmail are present; the
                        // view has already been told of the update either way.
                        if (response.message != null && response.checkEmail != null) {
                            view.showUpdatedAlert(response.message!!, response.checkEmail!!)
                        }
                    }

                    // This is posted for every successful response, whatever the view type, and
                    // even when the language did not change.
                    EventBus.getDefault().post(LanguageUpdated())
                }
            })
    }

}
