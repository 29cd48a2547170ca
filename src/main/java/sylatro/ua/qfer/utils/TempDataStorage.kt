/*
 * Holds process-wide mutable state as a singleton: user, token, fonts, location choices and
 * basket, which other code reads and writes directly. The object neither saves nor locks these
 * values.
 */
package sylatro.ua.qfer.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface

import sylatro.ua.qfer.model.Basket
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Country
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.Token
import sylatro.ua.qfer.response.User

/**
 * Keeping a Context in a static field raises a lint warning, which this annotation suppresses.
 */
@SuppressLint("StaticFieldLeak")
object TempDataStorage {

    var isNeedRefreshDashboard = false
    var context: Context? = null
    var user: User? = null
    var token: Token? = null
    var typefaceRegular: Typeface? = null
    var typefaceBold: Typeface? = null
    var typefaceSemibold: Typeface? = null
    var typefaceRubikMedium: Typeface? = null
    var typefaceExtraBold: Typeface? = null
    var country: Country? = null
    var photoLink: String? = null
    var birthday: String? = null
    var localization: Localization? = null

    var appLink = "https://applink.example"
    var isShowBadge = false

    lateinit var basket : Basket
    var countryCode : String? = ""

    var customCoordinates : Coordinates? = null
    var isCustomLocation : Boolean = false
    var companyId : Int = 0
    var selectCompanyName : String? = ""

    /**
     * Runs on first access to the object, so the lateinit basket is always set before it can be
     * read.
     */
    init {
        basket  = Basket()
    }

}
