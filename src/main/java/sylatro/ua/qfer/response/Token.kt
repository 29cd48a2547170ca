/*
 * With no annotation, Gson reads the token from the JSON key named after the field.
 */
package sylatro.ua.qfer.response

data class Token(var token: String)
