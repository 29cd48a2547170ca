/*
 * Unwraps a Base response in an Rx chain: a non-empty status other than exactly "success" becomes
 * an ApiException error; empty or null status emits data, so "" passes and "Success" fails.
 */
package sylatro.ua.qfer.network

import android.text.TextUtils
import sylatro.ua.qfer.response.Base
import rx.Observable
import rx.functions.Func1

class ValidateServerResponseOrThrow<T> : Func1<Base<T>, Observable<T>> {

    override fun call(tBaseResponse: Base<T>): Observable<T> {
        if (!TextUtils.isEmpty(tBaseResponse.status) && SUCCESS_STATUS != tBaseResponse.status) {
            return Observable.error(ApiException(tBaseResponse.status, tBaseResponse.message))
        }

        return Observable.just(tBaseResponse.data)
    }

    companion object {
        private var SUCCESS_STATUS = "success"
    }
}
