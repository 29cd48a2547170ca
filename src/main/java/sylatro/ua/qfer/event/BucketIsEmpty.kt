/*
 * Declares a field-less class whose meaning comes only from its type.
 */
package sylatro.ua.qfer.event

class BucketIsEmpty
