/*
 * Declares the app's HTTP endpoints as a Retrofit interface: Retrofit builds the implementation at
 * runtime, and each method's annotations set the verb and the path relative to the service's base
 * URL. @Query arguments go into the URL, while @FormUrlEncoded methods send their @Field arguments
 * as a form body, and Retrofit leaves out any argument that is null. Each call returns an RxJava
 * Observable that runs the request when subscribed. Methods typed Observable<Response<...>> emit
 * the response for any HTTP status, so callers check the code themselves, while the rest emit only
 * the parsed body and signal an error on a non-2xx status.
 */
package sylatro.ua.qfer.network

import java.util.ArrayList

import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Categories
import sylatro.ua.qfer.response.Check
import sylatro.ua.qfer.response.Closest
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Countries
import sylatro.ua.qfer.response.Country
import sylatro.ua.qfer.response.DeliveryFee
import sylatro.ua.qfer.response.GoogleAddress
import sylatro.ua.qfer.response.HistoryObject
import sylatro.ua.qfer.response.Language
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.response.Predictions
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.response.Tags
import sylatro.ua.qfer.response.Token
import sylatro.ua.qfer.response.User

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

import rx.Observable

@Suppress("unused")
interface ApiService {

    /**
     * In every coordinate pair in this interface longitude comes before latitude; swapped
     * arguments still compile but query the wrong place.
     */
    @GET("user/location/map")
    fun getMap(@Query("longitude") longitude: Double, @Query("latitude") latitude: Double, @Query("radius") radius: Int): Observable<Locations>

    /**
     * date_updated may be null, in which case the field is left out of the form body.
     */
    @FormUrlEncoded
    @POST("user/localization")
    fun getLocalization(@Field("code") code: String, @Field("date_updated") dataUpdate: String?): Observable<Localization>

    /**
     * password and both Facebook fields are nullable and dropped when null, so a request can carry
     * the email with a password, with the Facebook pair, or with neither.
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("email") email: String, @Field("password") password: String?,
              @Field("device_id") deviceId: String, @Field("device_os") deviceOs: String,
              @Field("language") language: String, @Field("app_version") appVersion: String,
              @Field("facebook_id") facebookId: String?, @Field("facebook_token") facebookToken: String?
    ): Observable<Token>

    /**
     * promo is non-nullable and so always present, while password, the Facebook fields and country
     * are dropped when null.
     */
    @FormUrlEncoded
    @POST("user/register")
    fun register(@Field("email") email: String, @Field("name") name: String, @Field("surname") surname: String,
                 @Field("password") password: String?, @Field("device_id") deviceId: String, @Field("device_os") deviceOs: String,
                 @Field("language") language: String, @Field("app_version") appVersion: String, @Field("promo") promo: String,
                 @Field("facebook_id") facebookId: String?, @Field("facebook_token") facebookToken: String?, @Field("country") country: String?
    ): Observable<Token>

    @GET("user")
    fun getProfile(): Observable<User>

    @GET("user/token/refresh")
    fun refreshToken(): Observable<Token>

    /**
     * All three filters are nullable, so a call may send any subset of country and coordinates,
     * including none.
     */
    @GET("user/banner")
    fun getBanners(@Query("country") country: String?, @Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?): Observable<Base<String>>

    @GET("user/country")
    fun getCountry(): Observable<Country>

    @GET("user/language")
    fun getLanguages(): Observable<List<Language>>

    @GET("user/tag")
    fun getTags(@Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
                @Query("country") country: String?
    ): Observable<Tags>

    /**
     * with_coordinates defaults to 1 for Kotlin callers and, being a non-null Int, is always sent;
     * Java callers must pass it explicitly.
     */
    @GET("user/geocode/predictions")
    fun getPredictions(@Query("longitude") longitude: Double?, @Query("latitude") latitude: Double?,
                       @Query("input") input: String?, @Query("country") country: String?,
                       @Query("with_coordinates") with_coordinates: Int = 1
    ): Observable<Predictions>

    @GET("user/geocode/address")
    fun geocodeAddress(@Query("longitude") longitude: Double, @Query("latitude") latitude: Double): Observable<Base<String>>

    @GET("user/geocode/place")
    fun getPlace(@Query("place_id") place_id: String?): Observable<Restaurants>

    /**
     * latlng is one preformatted string rather than two Doubles, so the caller builds it; like
     * every path here it resolves against this service's base URL.
     */
    @GET("maps/api/geocode/json")
    fun getGoogleLocation(@Query("latlng") latlng: String, @Query("language") lang: String?, @Query("key") key: String): Observable<GoogleAddress>

    /**
     * customPoint goes out as the text true or false; regDate defaults to null and is then
     * omitted, so by_registration_date_from is sent only when a caller passes it.
     */
    @GET("user/company")
    fun getPopularCompanies(@Query("longitude") longitude: Double, @Query("latitude") latitude: Double,
                            @Query("filter") filter: String, @Query("custom_point") customPoint: Boolean,
                            @Query("page") page: Int, @Query("country") country: String?,
                            @Query("by_registration_date_from") regDate: String? = null
    ): Observable<Companies>

    /**
     * Offer, stamp and menu item listings for a location share one parameter shape, and all three
     * decode into OfferObject.
     */
    @GET("user/location/offer")
    fun getLocationOffer(@Query("location_id") locationId: Int, @Query("filter") filter: String,
                         @Query("page") page: Int, @Query("order_type") orderType: String
    ): Observable<OfferObject>

    @GET("user/location/stamp")
    fun getLocationStamp(@Query("location_id") locationId: Int, @Query("filter") filter: String,
                         @Query("page") page: Int, @Query("order_type") orderType: String
    ): Observable<OfferObject>

    @GET("user/location/menu/item")
    fun getLocationMenuItem(@Query("location_id") locationId: Int, @Query("category_id") categoryId: Int,
                            @Query("page") page: Int, @Query("order_type") orderType: String
    ): Observable<OfferObject>

    /**
     * Unlike the per-location listings, user offers and stamps send their filters as POST form
     * fields, not query parameters.
     */
    @FormUrlEncoded
    @POST("user/offer")
    fun getUserOffers(@Field("filter") filter: String,
                      @Field("longitude") longitude: Double, @Field("latitude") latitude: Double,
                      @Field("custom_point") custom_point: Boolean, @Field("page") page: Int,
                      @Field("country") country: String?
    ): Observable<OfferObject>

    @FormUrlEncoded
    @POST("user/stamp")
    fun getUserStamps(@Field("filter") filter: String,
                      @Field("longitude") longitude: Double, @Field("latitude") latitude: Double,
                      @Field("custom_point") custom_point: Boolean, @Field("page") page: Int,
                      @Field("country") country: String?
    ): Observable<OfferObject>

    /**
     * Coordinates are nullable here and omitted when null, unlike the non-null pairs in search and
     * closest.
     */
    @GET("user/company/profile")
    fun getCompanyProfile(@Query("company_id") companyId: Int, @Query("longitude") longitude: Double?,
                          @Query("latitude") latitude: Double?
    ): Observable<Company>

    @GET("user/location/company")
    fun getCompany(@Query("location_id") location_id: Int): Observable<Company>

    /**
     * tagId is nullable and omitted when null; keywords and coordinates are always sent.
     */
    @GET("user/company/search")
    fun search(@Query("keywords") keywords: String, @Query("page") page: Int,
               @Query("longitude") longitude: Double, @Query("latitude") latitude: Double,
               @Query("country") country: String?, @Query("tag_id") tagId: Int?
    ): Observable<Companies>

    /**
     * company_id_list is a single String, so several ids must be joined into it by the caller;
     * unfollow below sends one Int id as a query parameter instead.
     */
    @FormUrlEncoded
    @PUT("user/company/follow")
    fun follow(@Field("company_id_list") companyIdList: String): Observable<Response<Base<String>>>

    @DELETE("user/company/follow")
    fun unfollow(@Query("company_id_list") companyIdList: Int): Observable<Response<Base<String>>>

    /**
     * Both ids are nullable and each is omitted when null, so a request can name an offer, a stamp
     * or both; unfavourite applies the same rule to query parameters.
     */
    @FormUrlEncoded
    @POST("user/favourite")
    fun favourite(@Field("offer_id") offerId: Int?,
                  @Field("stamp_id") stampId: Int?
    ): Observable<Response<Base<String>>>

    @DELETE("user/favourite")
    fun unfavourite(@Query("offer_id") offerId: Int?,
                    @Query("stamp_id") stampId: Int?
    ): Observable<Response<Base<String>>>

    @GET("user/company/locations/closest")
    fun closest(@Query("company_id") companyId: Int, @Query("order_type") orderType: String,
                @Query("longitude") longitude: Double, @Query("latitude") latitude: Double
    ): Observable<Closest>

    @GET("user/company/locations")
    fun getCompanyLocations(@Query("company_id") companyId: Int, @Query("filter") filter: String,
                            @Query("longitude") longitude: Double, @Query("latitude") latitude: Double
    ): Observable<Locations>

    /**
     * Every field is nullable and omitted when null, so a null argument leaves that field out of
     * the update request.
     */
    @FormUrlEncoded
    @PUT("user")
    fun updateProfile(@Field("email") email: String?, @Field("name") name: String?,
                      @Field("surname") surname: String?, @Field("language") language: String?,
                      @Field("birthday") birthday: String?, @Field("phone") phone: String?
    ): Observable<Base<String>>

    @GET("user/location/menu")
    fun getMenuCategories(@Query("location_id") locationId: Int,
                          @Query("category_id") categoryId: Int?, @Query("order_type") orderType: String
    ): Observable<Categories>

    @FormUrlEncoded
    @POST("user/promo")
    fun setPromo(@Field("promo_code") promoCode: String): Observable<Base<String>>

    @FormUrlEncoded
    @POST("user/password/restore")
    fun restore(@Field("email") email: String, @Field("language") language: String): Observable<Base<String>>

    @GET("user/history")
    fun getHistory(@Query("page") page: Int, @Query("filter") filter: String): Observable<HistoryObject>

    @GET("user/order")
    fun getOrder(@Query("order_id") orderId: Int): Observable<Check>

    /**
     * A null stampId leaves the form body without stamp_id; openOffer below behaves the same with
     * offer_id.
     */
    @FormUrlEncoded
    @POST("user/stamp/open")
    fun openStamp(@Field("stamp_id") stampId: Int?): Observable<Stamp>

    @FormUrlEncoded
    @POST("user/offer/open")
    fun openOffer(@Field("offer_id") offerId: Int?): Observable<Offer>

    /**
     * Field names are used exactly as written, raiting included, so renaming them changes the
     * request; each rating and notes is omitted when null.
     */
    @FormUrlEncoded
    @POST("user/company/feedback")
    fun sendFeedback(@Field("company_id") companyId: Int?, @Field("food_raiting") foodRating: Int?,
                     @Field("service_raiting") serviceRating: Int?, @Field("price_raiting") priceRating: Int?,
                     @Field("notes") notes: String?
    ): Observable<Base<String>>

    @GET("user/suggestion")
    fun suggestion(): Observable<ArrayList<Countries>>

    @GET("user/intercom/status")
    fun getIntecomStatus(): Observable<Base<String>>

    /**
     * totalPrice is a Float, and the coordinates go out as delivery_longitude and
     * delivery_latitude rather than the plain names used elsewhere.
     */
    @GET("user/company/delivery/fee")
    fun checkDeliveryFee(@Query("location_id") locationId: Int, @Query("total_price") totalPrice: Float,
                         @Query("delivery_longitude") longitude: Double, @Query("delivery_latitude") latitude: Double
    ): Observable<DeliveryFee>

    /**
     * The argument named companyId is sent under location_id.
     */
    @GET("user/company/location/delivery/time")
    fun getDeliveryTime(@Query("location_id") companyId: Int, @Query("longitude") longitude: Double,
                        @Query("latitude") latitude: Double
    ): Observable<Base<String>>

    /**
     * carrier is the only nullable field and is dropped when null; the device fields are always
     * sent.
     */
    @FormUrlEncoded
    @POST("user/open/app")
    fun openApp(@Field("device_id") deviceId: String, @Field("device_os") deviceOs: String,
                @Field("app_version") appVersion: String, @Field("carrier") carrier: String?
    ): Observable<Base<String>>

    /**
     * Cardholder name, card value and order id are all non-null, so each is always present in the
     * form.
     */
    @FormUrlEncoded
    @POST("user/card/serialize")
    fun cardSerializa(@Field("cardholder_name") cardholderName: String, @Field("adyen_encrypted_card") adyenEncryptedCard: String,
                      @Field("order_id") orderId: Int
    ): Observable<Response<Base<String>>>

    @DELETE("user/card/remove")
    fun removeCard(): Observable<Response<Base<String>>>

    @FormUrlEncoded
    @POST("user/order/share")
    fun shareOrder(@Field("order_id") orderId: Int?): Observable<Base<String>>

    @GET("user/company/order/failure")
    fun getOrderFailureStatus(@Query("order_id") orderId: Int): Observable<Base<String>>

    /**
     * Unlike getOrderFailureStatus above, this wraps the body in Response.
     */
    @GET("user/company/order/status")
    fun getOrderStatus(@Query("order_id") orderId: Int): Observable<Response<Base<String>>>

    /**
     * order is one String field, so the basket must be serialized before the call.
     */
    @FormUrlEncoded
    @POST("user/company/basket/use")
    fun useOrder(@Field("location_id") locationId: Int, @Field("code") code: String,
                 @Field("order") order: String
    ): Observable<Response<Base<String>>>

    /**
     * use_adyen_payment_flow defaults to 1 and, as a non-null Int, is sent on every purchase.
     */
    @FormUrlEncoded
    @POST("user/company/basket/buy")
    fun buy(@Field("location_id") locationId: Int, @Field("order_type") orderType: String,
            @Field("order") order: String, @Field("payment_method") paymentMethod: String,
            @Field("phone") phone: String, @Field("notes") notes: String, @Field("use_adyen_payment_flow") use_adyen_payment_flow: Int = 1
    ): Observable<Response<Base<String>>>

    /**
     * The argument named companyId is sent as location_id, and the reply decodes into OfferObject
     * like the offer listings.
     */
    @FormUrlEncoded
    @POST("user/company/basket/synchronize")
    fun synchronizeBasket(@Field("location_id") companyId: Int, @Field("order_type") orderType: String,
                          @Field("order") order: String, @Field("payment_method") paymentMethod: String
    ): Observable<OfferObject>
}
