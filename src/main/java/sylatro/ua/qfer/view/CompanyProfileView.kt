/*
 * Contract for receiving company data and separate follow and unfollow notifications.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.Company

interface CompanyProfileView: BaseView {
    fun setData(company: Company)
    fun followed()
    fun unfollowed()
}
