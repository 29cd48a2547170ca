/*
 * Callback for reporting that a tag with the given id was clicked.
 */
package sylatro.ua.qfer.fragment

interface TagClicked
{
    fun clicked(tagId: Int)
}
