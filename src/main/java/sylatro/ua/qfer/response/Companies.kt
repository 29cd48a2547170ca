/*
 * Gson target for a page of Company entries, with paging data and availability flags.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Only alertText and totalAvailable are nullable; notAcceptingOrders is a string rather than a
 * flag, and companies is read-only.
 */
class Companies(
        @SerializedName("companies") val companies: ArrayList<Company>,
        @SerializedName("page") var page: Page,
        @SerializedName("alert_text") var alertText: String?,
        @SerializedName("not_accepting_orders") var notAcceptingOrders: String,
        @SerializedName("is_new_companies_available") var isNewCompaniesAvailable: Boolean,
        @SerializedName("total_available") var totalAvailable: Int?,
        @SerializedName("is_company_to_follow") var isCompanyToFollow: Boolean
)
