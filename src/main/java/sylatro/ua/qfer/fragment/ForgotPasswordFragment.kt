/*
 * Shows a password-restore form: the user types an email address, and a tap on the restore button
 * sends it with the saved language to the server. The reply's message appears in a toast. The
 * request runs on the IO scheduler and its result comes back on the main thread. Loading starts on
 * subscribe and is stopped in each result path. Errors are handled by their type: a timeout, an
 * unreachable host and an HTTP error each take a different path. The button is enabled only while
 * the email field holds text.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import butterknife.OnClick
import butterknife.OnTextChanged

import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import retrofit2.adapter.rxjava.HttpException

class ForgotPasswordFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()
    }

    override fun setTypefaces() {
        // The field and the button share the semibold face, and the title gets the bold face.
        var typeface = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Semibold.otf")

        requireView().findViewById<EditText>(R.id.emailEditText).typeface = typeface
        requireView().findViewById<TextView>(R.id.reestablish).typeface = typeface

        typeface = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Bold.otf")

        requireView().findViewById<TextView>(R.id.title).typeface = typeface
    }

    override fun setLabels() {
        // Each text is looked up by key in the shared localization map, so a null map or a missing
        // key leaves that text null.
        val loc = TempDataStorage.localization

        requireView().findViewById<EditText>(R.id.emailEditText).hint = loc?.localization?.get("restore.email")
        requireView().findViewById<TextView>(R.id.reestablish).text = loc?.localization?.get("restore.send")
        requireView().findViewById<TextView>(R.id.title).text = loc?.localization?.get("restore.title")
    }

    @OnClick(R.id.backTextView)
    fun back() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.reestablish)
    fun reestablish() {
        apiService.restore(requireView().findViewById<EditText>(R.id.emailEditText).text.toString().trim(), Util.loadLanguage(requireActivity()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .doOnSubscribe { startLoading() }
            .doOnCompleted { stopLoading() }
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                override fun onNext(response: Base<String>) {
                    // This also stops loading here, in case the completion callback comes after
                    // the toast.
                    stopLoading()

                    Toast.makeText(requireActivity(), response.message, Toast.LENGTH_LONG).show()
                }

                override fun onError(e: Throwable) {
                    stopLoading()

                    if (e is SocketTimeoutException) {
                        // Retry the request silently on timeout
                        reestablish()
                    } else if (e is UnknownHostException) {
                        // The dialog cannot be cancelled, so its only way out is the retry button,
                        // which sends the request again.
                        AlertDialog.Builder(requireActivity())
                            .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                            .setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { di, _ ->
                                reestablish()
                                di.dismiss()
                            }.show()
                    } else {
                        try {
                            // Any other error goes through this cast, so a non-HTTP error throws
                            // ClassCastException and ends in the catch below.
                            val response = (e as HttpException).response()
                            val error = response.errorBody()
                            // The server's error body is parsed into the same Base shape as a
                            // normal reply, so its message can be shown.
                            val base = Gson().getAdapter(Base::class.java).fromJson(error?.string())

                            showUpdatedAlert(base.message, TempDataStorage.localization?.localization?.get("prompt_retry"))
                        } catch (ex: Exception) {
                            // This is the fallback for any failure while reading or parsing the
                            // error, and it uses the subscriber's default handling.
                            super.onError(e)
                        }

                    }
                }
            })
    }

    @OnTextChanged(R.id.emailEditText)
    fun handleTextChange() {
        // The check uses the raw text, so a field holding only spaces still enables the button,
        // and the request then sends an empty trimmed email.
        if (requireView().findViewById<EditText>(R.id.emailEditText).text.toString().isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.reestablish).setBackgroundResource(R.drawable.ic_register_background_long_active)
            requireView().findViewById<TextView>(R.id.reestablish).isEnabled = true
        } else {
            // Only the enabled state is reset here, and the background set above stays as it is.
            requireView().findViewById<TextView>(R.id.reestablish).isEnabled = false
        }
    }

    companion object {
        fun newInstance(): ForgotPasswordFragment {
            return ForgotPasswordFragment()
        }
    }

    override fun onDestroyView() {
        try {
            // The keyboard is hidden while the view's window token still exists, which is why this
            // runs before the super call.
            val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroyView()
    }
}
