/*
 * Three calls, all taking a nullable stamp id: open, favourite and unfavourite.
 */
package sylatro.ua.qfer.presenter

interface StampPresenter {
    fun openStamp(stampId: Int?)
    fun favourite(stampId: Int?)
    fun unfavourite(stampId: Int?)
}
