/*
 * An IOException that carries a status and a message, either possibly null.
 */
package sylatro.ua.qfer.network

import java.io.IOException

class ApiException (
        var status: String?,
        var msg: String?
) : IOException()
