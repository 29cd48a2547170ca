/*
 * Fetches the list of languages on an IO thread and hands it to ChooseLanguageView on the main
 * thread, with the inherited progress dialog shown while the request runs. Error handling matches
 * the order request in the checkout presenter, except that the dialog is stopped after the error
 * branch rather than before it.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.ChooseLanguagePresenter
import sylatro.ua.qfer.response.Language
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.ChooseLanguageView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ChooseLanguagePresenterImpl(val context: Context, private val view: ChooseLanguageView) : BasePresenter(context), ChooseLanguagePresenter {

    override fun getLanguages() {
        apiService.getLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object : RetrofitSubscriber<List<Language>>() {
                    override fun onNext(languages: List<Language>) {
                        // There is no stopLoading here; doOnCompleted closes the dialog once the
                        // stream finishes. The list is cast to ArrayList before it reaches the
                        // view.
                        view.setLanguages(languages as ArrayList<Language>)
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            // A timeout runs getLanguages again at once.
                            getLanguages()
                        } else if (e is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { anInterface, _ ->
                                        getLanguages()
                                        anInterface.dismiss()
                                    })
                                    .show()
                        } else {
                            super.onError(e)
                        }
                        // This runs after every branch, including after a retry has been started
                        // or the prompt has been shown.
                        stopLoading()
                    }
                })
    }
}
