/*
 * Builds a Runnable that calls the body with itself as both arguments.
 */
package sylatro.ua.qfer.fragment

object RunnableWrapperFactory : (((Runnable, Runnable) -> Unit) -> Runnable) by { body ->
    object : Runnable {
        override fun run() {
            body(this, this)
        }
    }
}
