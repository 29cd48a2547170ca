/*
 * Shared base for presenters that holds a network service and one progress dialog per instance.
 * The isShowProgressDialog flag pairs startLoading with stopLoading, so repeated starts show the
 * dialog only once.
 */
package sylatro.ua.qfer.presenter.impl

import android.app.ProgressDialog
import android.content.Context
import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.ApiService
import sylatro.ua.qfer.network.RetrofitConfig

open class BasePresenter(context: Context) {

    protected val apiService: ApiService = RetrofitConfig(context).adapter
    private var progressDialog: ProgressDialog? = ProgressDialog(context)
    private var isShowProgressDialog = false

    /**
     * Title and message are blanked and the window background is made transparent, so only the
     * custom layout set in startLoading is visible.
     */
    init {
        progressDialog?.setTitle("")
        progressDialog?.setMessage("")
        progressDialog?.setCancelable(false)
        progressDialog?.isIndeterminate = false
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    protected fun startLoading() {
        // A second call before stopLoading finds the flag already set and does nothing.
        if (!isShowProgressDialog) {
            isShowProgressDialog = true
            progressDialog?.show()
            progressDialog?.setContentView(R.layout.custom_progress_layout)
        }
    }

    protected fun stopLoading() {
        // The flag is cleared before dismissing, so the next startLoading shows the dialog again
        // even if dismiss throws.
        isShowProgressDialog = false

        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
