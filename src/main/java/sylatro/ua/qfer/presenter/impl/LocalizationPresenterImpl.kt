/*
 * Loads the label strings for a language code through apiService on an IO thread and handles the
 * result on the main thread. On success it saves them to storage and to TempDataStorage, tells
 * other screens by EventBus, and closes the language screen. On failure it retries or falls back
 * to the base subscriber. The loading indicator starts on subscribe and stops on completion or
 * error.
 */
package sylatro.ua.qfer.presenter.impl

import android.app.AlertDialog
import android.content.Context

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.event.NextLoadingStep
import sylatro.ua.qfer.event.UpdateLabelsInTheStartActivity
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.fragment.ProfileSettingFragment
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.LocalizationPresenter
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.BaseView
import sylatro.ua.qfer.view.ChooseLanguageView

import org.greenrobot.eventbus.EventBus

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The view must be a ChooseLanguageView, because onNext casts it. Any other BaseView throws
 * ClassCastException at the end of a successful load.
 */
class LocalizationPresenterImpl(internal val context: Context, internal val view: BaseView) : BasePresenter(context), LocalizationPresenter {
    override fun getLocalization(code: String, dateUpdated: String?, isProfileSetting: Boolean) {
        apiService.getLocalization(code, null).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io())
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object : RetrofitSubscriber<Localization>() {
                    // A response with a null map still posts the events and goes back, so the
                    // screens keep the labels they already had.
                    override fun onNext(response: Localization) {
                        if (response.localization != null) {
                            // A failed save is only logged, so the in-memory copy and the
                            // navigation still happen.
                            try {
                                Util.saveLocalization(context, response)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            if (isProfileSetting) {
                                // Writes the new code into the user that ProfileSettingFragment
                                // holds statically, if there is one.
                                val user: User? = ProfileSettingFragment.user
                                user?.userLanguageCode = code
                            }

                            TempDataStorage.localization = response
                        }

                        EventBus.getDefault().post(UpdateLabelsInTheStartActivity())
                        EventBus.getDefault().post(NextLoadingStep())
                        EventBus.getDefault().post(UpdateLocation())

                        if (isProfileSetting) {
                            TempDataStorage.isNeedRefreshDashboard = true
                        }

                        (view as ChooseLanguageView).goToBack()
                    }

                    override fun onError(e: Throwable) {
                        // Timeouts retry at once with no limit, and each retry is a new
                        // subscription that starts loading again.
                        if (e is SocketTimeoutException) {
                            getLocalization(code, dateUpdated, isProfileSetting)
                        } else if (e is UnknownHostException) {
                            // The dialog texts come from the labels already in TempDataStorage, so
                            // they are null if nothing has loaded yet.
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { di, i ->
                                        getLocalization(code, dateUpdated, isProfileSetting)
                                        di.dismiss()
                                    }.show()
                        } else {
                            super.onError(e)
                        }

                        // Runs on every error path, because doOnCompleted is not called when the
                        // request fails.
                        stopLoading()
                    }
                })
    }
}
