package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.view.View

/**
 * Класс слушатель нажатия на кнопку alert окна при закрытой сети
 *
 * @constructor
 * @param typefaceTemp Класс стилей шрифта
 * @param profileDialog Диалог, который закрывается по нажатию
 */

internal class QferClosedAlertClickListener(
        private val typefaceTemp: Typeface,
        private val profileDialog: AlertDialog) : View.OnClickListener {

    /**
     * Переопределяем метод нажатия на кнопку
     *
     * @param v View
     */

    override fun onClick(v: View?) {
        // Only dismisses the dialog; the clicked view is ignored, so the listener works for any
        // button.
        profileDialog.dismiss()
    }
}
