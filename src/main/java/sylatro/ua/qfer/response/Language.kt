/*
 * Plain mutable pair of a language code and name, with no JSON annotations.
 */
package sylatro.ua.qfer.response

class Language {
    var code: String
    var name: String

    constructor(code: String, name: String) {
        this.code = code
        this.name = name
    }
}
