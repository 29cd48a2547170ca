/*
 * Sends follow, unfollow and company-profile requests to the API on an IO thread and passes the
 * results to the view on the main thread. All three requests handle errors the same way: a socket
 * timeout resends the same request at once, and an unknown host shows a dialog whose retry button
 * resends it. Any other error goes to the base subscriber. Only the profile load also starts and
 * stops the loading indicator.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.CompanyProfilePresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CompanyProfileView

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The context is used both by the base presenter and to build the connectivity dialogs.
 */
class CompanyProfilePresenterImpl(val context: Context, val view: CompanyProfileView) : BasePresenter(context), CompanyProfilePresenter {

	override fun unfollow(companyId: Int) {
		// The company id is passed here as an Int.
		apiService.unfollow(companyId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.unsubscribeOn(Schedulers.io())
			.subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
				override fun onNext(response: Response<Base<String>>) {
					if (response.isSuccessful) view.unfollowed()
				}

				override fun onError(e: Throwable) {
					if (e is SocketTimeoutException) {
						// The request is resent with no delay and no count, so it is sent again
						// after every timeout.
						unfollow(companyId)
					} else if (e is UnknownHostException) {
						val builder = AlertDialog.Builder(context)
						// If no localization is loaded, the lookup yields null, so the message and
						// the button label are null.
						builder.setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
							.setCancelable(false)
							.setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
								unfollow(companyId)
								// The retry request runs asynchronously, so the dialog closes at
								// once and does not wait for the result.
								dialog.dismiss()
							}
							.show()
					} else {
						super.onError(e)
					}
				}
			})
	}

	override fun follow(companyId: Int) {
		// Unlike unfollow and getCompanyProfile, follow sends the id as a String.
		apiService.follow(companyId.toString())
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.unsubscribeOn(Schedulers.io())
			.subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
				override fun onNext(response: Response<Base<String>>) {
					// a refused call (non-2xx) changes nothing
					if (response.isSuccessful) view.followed()
				}

				override fun onError(e: Throwable) {
					if (e is SocketTimeoutException) {
						follow(companyId)
					} else if (e is UnknownHostException) {
						val builder = AlertDialog.Builder(context)
						builder.setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
							.setCancelable(false)
							.setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
								follow(companyId)
								dialog.dismiss()
							}
							.show()
					} else {
						super.onError(e)
					}
				}
			})
	}

	/**
	 * The nullable coordinates are forwarded unchanged, and each retry resends them too.
	 */
	override fun getCompanyProfile(companyId: Int, longitude: Double?, latitude: Double?) {
		apiService.getCompanyProfile(companyId, longitude, latitude)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.unsubscribeOn(Schedulers.io())
			.doOnSubscribe { startLoading() }
			.doOnCompleted { stopLoading() }
			.subscribe(object : RetrofitSubscriber<Company>() {
				override fun onNext(response: Company) {
					// Runs on the main thread because of observeOn.
					view.setData(response)
				}

				override fun onError(e: Throwable) {
					// doOnCompleted does not run on error, so without this call the loading
					// indicator would stay shown. A timeout retry subscribes again, which restarts
					// the indicator through doOnSubscribe.
					stopLoading()
					if (e is SocketTimeoutException) {
						getCompanyProfile(companyId, longitude, latitude)
					} else if (e is UnknownHostException) {
						// The dialog cannot be dismissed except through retry, which re-requests
						// and closes it. Other errors go to the base handler.
						val builder = AlertDialog.Builder(context)
						builder.setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
							.setCancelable(false)
							.setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
								getCompanyProfile(companyId, longitude, latitude)
								dialog.dismiss()
							}
							.show()
					} else {
						super.onError(e)
					}
				}
			})
	}
}
