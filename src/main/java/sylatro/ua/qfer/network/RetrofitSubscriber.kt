/*
 * Base RxJava subscriber for server calls whose onError turns a failure into a toast; subclasses
 * override onNext and, if needed, onCompleted. For an HTTP error it parses the error body as Base
 * JSON and shows its message. If that cast or parse throws, it falls back to a trimmed error
 * message, and shows nothing for an unknown host. onCompleted then runs after the handled error,
 * so an override there sees both outcomes.
 */
package sylatro.ua.qfer.network

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.google.gson.Gson
import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.response.Base
import retrofit2.adapter.rxjava.HttpException
import rx.Subscriber
import rx.exceptions.OnErrorFailedException
import java.net.UnknownHostException

open class RetrofitSubscriber<T : Any> : Subscriber<T>() {
    private var context: Context? = null

    override fun onCompleted() {

    }

    override fun onError(e: Throwable) {
        // OnErrorFailedException signals that an onError handler itself failed; it is only
        // printed, with no toast and no onCompleted.
        if (e is OnErrorFailedException) {
            e.printStackTrace()
        } else {
            // context starts null and is filled from the application instance on the first error.
            if (context == null) context = QferApplication.getInstance()

            var errorMessage = ""

            try {
                // Errors that are not HttpException fail this cast; the catch toasts their message.
                val errorBody = (e as HttpException).response().errorBody()
                val adapter = Gson().getAdapter(Base::class.java)

                val base = adapter.fromJson(errorBody?.string())

                Toast.makeText(context, base.message, Toast.LENGTH_LONG).show()
            } catch (exception: Exception) {
                if (e !is UnknownHostException) {
                    exception.message
                    if (exception is ApiException) {
                        if (!TextUtils.isEmpty(exception.message)) {
                            errorMessage = exception.message.toString()
                            errorMessage = errorMessage.trim { it <= ' ' }
                        }
                    }
                    if (TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(e.message)) {
                        // Trimming drops leading and trailing characters up to space, so "
                        // Timeout\n" becomes "Timeout".
                        errorMessage = e.message.toString().trim { it <= ' ' }
                    }

                    if (exception is NullPointerException) {
                    }
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            onCompleted() // При наличии ошибки при запросе к серверу
            e.printStackTrace()
        }
    }

    override fun onNext(t: T) {

    }
}
