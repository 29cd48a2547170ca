/*
 * Empty marker interface with no methods, which several other view contracts here extend.
 */
package sylatro.ua.qfer.view

interface BaseView
