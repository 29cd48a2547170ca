/*
 * Java-serializable holder for offer text. subtitle defaults to null, and the fixed
 * serialVersionUID pins the stream format.
 */
package sylatro.ua.qfer.response

import java.io.Serializable

data class OfferTexts(
    var code:String?,
    var title: String?,
    var description: String?,
    var subtitle:String?=null) : Serializable{

    companion object {
        private const val serialVersionUID = 11L
    }

}
