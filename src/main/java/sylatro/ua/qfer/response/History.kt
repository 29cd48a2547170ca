/*
 * One order history entry parsed from JSON, with snake_case keys mapped through SerializedName.
 * The first nine fields are nullable, while the processing and declined flags default to false and
 * the order type to an empty string.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class History(

    @SerializedName("background_url")
    var backgroundUrl: String?,  // 	Optional

    @SerializedName("company_name")
    var companyName: String?,  // 	Company name

    @SerializedName("order_id")
    var orderId: Int?,  // 	Identifier of order

    @SerializedName("status_color")
    var statusColor: String?,

    var date: String?,

    var info: String?,

    var status: String?,

    var title: String?,

    var isProgressBar: Boolean?,

    @SerializedName("is_processing")
    var isProcessing: Boolean = false,

    @SerializedName("is_declined")
    var isDeclined: Boolean = false,

    @SerializedName("order_type")
    var orderType: String = ""
) {
    /**
     * Passes null for all nine nullable parameters, so the three trailing ones keep their
     * defaults; Gson can call this no-argument constructor.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null)
}
