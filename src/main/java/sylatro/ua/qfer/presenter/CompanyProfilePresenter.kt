/*
 * Company contract: profile lookup with nullable coordinates, and follow or unfollow by id.
 */
package sylatro.ua.qfer.presenter

interface CompanyProfilePresenter {
    fun getCompanyProfile(companyId: Int, longitude: Double?, latitude: Double?)
    fun follow(companyId: Int)
    fun unfollow(companyId: Int)
}
