/*
 * Shows a support-chat screen whose button opens the Intercom messenger. On view creation it asks
 * the API whether chat is enabled. The reply hides the progress bar and shows the button label. It
 * then either enables the button or greys it out, and opens the messenger at once when unread
 * conversations exist. A tap registers the user with Intercom before opening the messenger. The
 * stored subscription lets onDestroyView cancel the request.
 */
package sylatro.ua.qfer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

import java.util.Calendar

import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import kotlinx.android.synthetic.main.fragment_chat.*

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChatFragment : BaseFragment() {
    /**
     * Set in onViewCreated and cancelled in onDestroyView, so a late status reply does not reach
     * views that are already destroyed.
     */
    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_chat, container, false)
    }

    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        // The request runs on the io scheduler while callbacks run on the main thread, because
        // onNext and onError change views.
        subscription = apiService.getIntecomStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    override fun onNext(response: Base<String>) {
                        progressBar.visibility = View.GONE
                        next.visibility = View.VISIBLE
                        // Only the disabled branch swaps the background to the inactive drawable;
                        // the enabled branch just sets isEnabled.
                        if (response.isEnabled) {
                            buttonContainer.isEnabled = true
                            val intercom = Intercom.client()
                            // Open the messenger right away when there are unread conversations
                            if (intercom.unreadConversationCount > 0) {
                                openIntercom()
                            }
                        } else {
                            buttonContainer
                                    .setBackgroundResource(R.drawable.ic_get_started_background_inactive)
                            buttonContainer.isEnabled = false
                        }
                    }

                    // Restores the same visibility as onNext before passing the error to
                    // RetrofitSubscriber's handling, so the label still shows when the status is
                    // unknown.
                    override fun onError(e: Throwable) {
                        progressBar.visibility = View.GONE
                        next.visibility = View.VISIBLE
                        super.onError(e)
                    }
                })
    }

    override fun onDestroyView() {
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    @OnClick(R.id.buttonContainer)
    fun showChat() {
        val user = TempDataStorage.user
        if (user == null) {
            Intercom.client().registerUnidentifiedUser()
        } else {
            // A null id and an empty id both count as no identity, so an id of "" registers an
            // unidentified user just as a missing user does.
            if (user.id == null || user.id!!.isEmpty()) {
                Intercom.client().registerUnidentifiedUser()
            } else {
                val email = TempDataStorage.user?.email
                // The identified registration carries the id, and the email when it is present.
                Intercom.client().registerIdentifiedUser(
                        Registration.create().withUserId(TempDataStorage.user?.id!!)
                                .let { if (email != null) it.withEmail(email) else it })
            }
        }

        openIntercom()
    }

    private fun openIntercom() {
        val calendar = Calendar.getInstance()
        // Saves a timestamp 30 days ahead, so opening on day 1 stores day 31 in milliseconds.
        calendar.add(Calendar.DAY_OF_MONTH, 30)
        Util.saveLastShowChat(context!!, calendar.timeInMillis)
        // The name sent to Intercom is name and surname joined by one space.
        val userAttributes = UserAttributes.Builder().withName(TempDataStorage.user?.name
                + " " + TempDataStorage.user?.surname).build()
        Intercom.client().updateUser(userAttributes)
        // getDimension returns margin_50_dp in pixels as a float, which is truncated to Int.
        Intercom.client().setBottomPadding(resources.getDimension(R.dimen.margin_50_dp).toInt())
        Intercom.client().displayMessenger()
    }

    override fun setLabels() {
        val labels = TempDataStorage.localization
        // Each text comes from the localization map by key, and a missing map or key sets null
        // text.
        next.text = TempDataStorage.localization?.localization?.get("pay.messenger.view.chat.button")
        title.text = labels?.localization?.get("pay.messenger.view.nav.title")
        text.text = labels?.localization?.get("pay.messenger.view.title")
    }

    override fun setTypefaces() {
        // Called from onViewCreated before the status request starts.
        next.typeface = TempDataStorage.typefaceSemibold
        title.typeface = TempDataStorage.typefaceBold
        text.typeface = TempDataStorage.typefaceBold
    }
}
