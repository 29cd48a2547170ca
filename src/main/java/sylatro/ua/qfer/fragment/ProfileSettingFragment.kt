/*
 * Shows and edits the signed-in user's profile. onViewCreated copies TempDataStorage.user into the
 * shared companion field, fills the inputs from it and locks the birthday field once it shows a
 * value. The text-change handlers and the date picker callback compare input against that stored
 * user and switch the save button between its idle and active look. Saving hands the field values
 * to a ProfilePresenterImpl; the updated callback merges them into the user, writes it back to
 * TempDataStorage and posts UpdateUserProfile. EventBus registration lasts from onViewCreated to
 * onDestroyView, so language changes reload the fields only while the view exists.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.OnClick
import butterknife.OnTextChanged

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.LanguageUpdated
import sylatro.ua.qfer.event.UpdateUserProfile
import sylatro.ua.qfer.presenter.impl.ProfilePresenterImpl
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.ProfileUpdatedView
import sylatro.ua.qfer.activity.StartActivity

import io.intercom.android.sdk.Intercom

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own date listener, so chooseDate can pass this to the DatePickerDialog and receive
 * the pick in onDateSet.
 */
class ProfileSettingFragment : BaseFragment(), ProfileUpdatedView, DatePickerDialog.OnDateSetListener {
    /**
     * Starts at the current date, so the picker first opens on today and later reopens on the last
     * date chosen in onDateSet.
     */
    var calendar = Calendar.getInstance()


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_profile_setting, container, false);
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applied to the host activity's window: the window pans to keep the focused input visible
        // instead of resizing the layout.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Must be balanced by the unregister in onDestroyView, since greenrobot EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this)
        // Has to run before setData and the text handlers, which all compare against this user.
        user = TempDataStorage.user
        setTypefaces()
        setData()
    }

    /**
     * Every cast here needs a non-null view, so this must only run after onCreateView has returned
     * a layout. The title gets the bold font and every other listed text field gets semibold.
     */
    override fun setTypefaces() {
        var typeface =
            Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        (view?.findViewById(R.id.title) as TextView).typeface = typeface
        typeface =
            Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        (view?.findViewById(R.id.emailEditText) as EditText).typeface = typeface
        (view?.findViewById(R.id.surnameEditText) as EditText).typeface = typeface
        (view?.findViewById(R.id.nameEditText) as EditText).typeface = typeface
        (view?.findViewById(R.id.phoneEditText) as EditText).typeface = typeface
        (view?.findViewById(R.id.info) as TextView).typeface = typeface
        (view?.findViewById(R.id.languageLabel) as TextView).typeface = typeface
        (view?.findViewById(R.id.languageName) as TextView).typeface = typeface
        (view?.findViewById(R.id.save) as TextView).typeface = typeface
        (view?.findViewById(R.id.birthdayEditText) as EditText).typeface = typeface
    }

    /**
     * Refreshes the shared loc from TempDataStorage and reads each label or hint from its
     * localization map by key; a key the map lacks leaves that text null.
     */
    override fun setLabels() {
        loc = TempDataStorage.localization
        (view?.findViewById(R.id.title) as TextView).text =
            loc?.localization?.get("pay.profile.settings.title")
        (view?.findViewById(R.id.info) as TextView).text =
            loc?.localization?.get("pay.profile.settings.date.info")
        (view?.findViewById(R.id.save) as TextView).text =
            loc?.localization?.get("pay.profile.settings.save.button")
        (view?.findViewById(R.id.languageLabel) as TextView).text =
            loc?.localization?.get("profile.change_language")
        (view?.findViewById(R.id.nameEditText) as EditText).hint =
            loc?.localization?.get("pay.profile.settings.name.placeholder")
        (view?.findViewById(R.id.surnameEditText) as EditText).hint =
            loc?.localization?.get("pay.profile.settings.surname.placeholder")
        (view?.findViewById(R.id.birthdayEditText) as EditText).hint =
            loc?.localization?.get("pay.profile.settings.date.placeholder")
        (view?.findViewById(R.id.emailEditText) as EditText).hint =
            loc?.localization?.get("reg.email")
        (view?.findViewById(R.id.phoneEditText) as EditText).hint =
            loc?.localization?.get("pay.profile.settings.phone.placeholder")

    }

    /**
     * Copies the stored user into the inputs and then decides whether the birthday field stays
     * editable.
     */
    private fun setData() {
        (view?.findViewById(R.id.languageName) as TextView).text = user?.userLanguageName
        (view?.findViewById(R.id.nameEditText) as EditText).setText(user?.name)
        (view?.findViewById(R.id.surnameEditText) as EditText).setText(user?.surname)
        (view?.findViewById(R.id.emailEditText) as EditText).setText(user?.email)
        (view?.findViewById(R.id.phoneEditText) as EditText).setText(user?.phone)
        // Display format, the same one onDateSet writes and updateProfile parses.
        var sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Server format of the stored birthday; for example "1990-03-05T00:00:00" parses and is
        // shown as "05.03.1990".
        val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        try {
            (view?.findViewById(R.id.birthdayEditText) as EditText).setText(
                sdf.format(
                    sdf2.parse(
                        user?.birthday
                    )
                )
            )
        } catch (e: Exception) {
            // Show the stored value as-is when it is missing or not in the server format
            (view?.findViewById(R.id.birthdayEditText) as EditText).setText(user?.birthday)
        }
        // Runs after the birthday text is set, because the lock depends on whether that text is
        // empty.
        disableBirthdayField()
    }

    /**
     * Fields here belong to the class, not to an instance, so every ProfileSettingFragment shares
     * one user and one loc, and they outlive any single view. loc is first read from
     * TempDataStorage when the companion is initialised.
     */
    companion object {
        var user: User? = null
        var loc: Localization? = TempDataStorage.localization
        fun newInstance(): ProfileSettingFragment {
            return ProfileSettingFragment()
        }
    }

    /**
     * MAIN delivery keeps the view updates in setData on the UI thread, whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanguageUpdated(languageUpdated: LanguageUpdated) {
        setData()
    }

    @OnClick(R.id.back)
    fun back() {
        // Returns to whatever screen pushed this fragment onto the back stack.
        activity.supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.birthdayEditText)
    fun chooseDate() {
        // Opens at the date held in calendar; Calendar.MONTH is zero-based and goes to the dialog
        // as is, matching the zero-based month that onDateSet receives.
        DatePickerDialog(
            activity,
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * month is zero-based, as Calendar.set expects; year 1990, month 2, day 5 becomes
     * "05.03.1990".
     */
    override fun onDateSet(p0: DatePicker?, year: Int, month: Int, day: Int) {
        calendar.set(year, month, day)
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        (view?.findViewById(R.id.birthdayEditText) as EditText).setText(sdf.format(calendar.time))
        (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
        (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true
    }


    @OnClick(R.id.choose_language_button)
    fun chooseLanguage() {
        // Passing true sets whatever option ChooseLanguageFragment.newInstance takes. The replace
        // is added to the back stack, so back returns to this screen.
        val fragment = ChooseLanguageFragment.newInstance(true)
        activity.supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                fragment
            ).addToBackStack(fragment.tag)
            .commit()
    }

    /**
     * Reads every input, trims email, name and surname, and converts the birthday before calling
     * the presenter. Phone is read without trimming.
     */
    @OnClick(R.id.save)
    fun updateProfile() {
        var email: String? = (view?.findViewById(R.id.emailEditText) as EditText).text.toString().trim()
        if (email == user?.email) email = user?.email
        var name: String? = (view?.findViewById(R.id.nameEditText) as EditText).text.toString().trim()
        if (name == user?.name) name = user?.name
        var surname: String? = (view?.findViewById(R.id.surnameEditText) as EditText).text.toString().trim()
        if (surname == user?.surname) surname = user?.surname
        var lang: String? = user?.userLanguageCode.toString().trim()
        if (lang == user?.userLanguageCode) lang = user?.userLanguageCode
        var birthday: String? = null
        // The birthday is entered as dd.MM.yyyy and sent as d.M.yyyy
        val sdf2 = SimpleDateFormat("d.M.yyyy", Locale.getDefault())
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        if ((view?.findViewById(R.id.birthdayEditText) as EditText).text
                .toString().isNotBlank()
        ) {
            // Expects the dd.MM.yyyy text that onDateSet writes and resends it without zero
            // padding, so 05.03.1990 goes out as 5.3.1990. Other text is the stored value that
            // setData showed as it is, so it counts as unchanged.
            birthday = try { sdf2.format(
                sdf.parse(
                    (view?.findViewById(R.id.birthdayEditText) as EditText).text.toString()
                        .trim()
                )
            ) } catch (e: ParseException) { user?.birthday }
            // A birthday equal to the stored value is sent as null.
            if (birthday == user?.birthday) birthday = null
        }

        var phone: String? = (view?.findViewById(R.id.phoneEditText) as EditText).text.toString()
        if (phone == user?.phone) phone = user?.phone
        // The presenter is called when at least one of the six values is non-null.
        if (email != null || name != null || surname != null || lang != null || birthday != null || phone != null)
            // A new presenter is built on each save, with this fragment as its ProfileUpdatedView.
            ProfilePresenterImpl(context, this).updateProfile(
                email,
                name,
                surname,
                lang,
                birthday,
                phone
            )
    }

    /**
     * Merges the saved values into the shared user. A null argument keeps the current field, so
     * updated(null, "Ann", null, null, null, null) changes only the name.
     */
    override fun updated(
        email: String?,
        name: String?,
        surname: String?,
        lang: String?,
        birthday: String?,
        phone: String?
    ) {
        // The birthday field is locked again here, so once a saved birthday shows in the field it
        // can no longer be edited.
        disableBirthdayField()
        user?.email = email ?: user?.email
        user?.name = name ?: user?.name
        user?.surname = surname ?: user?.surname
        user?.userLanguageCode = lang ?: user?.userLanguageCode
        user?.birthday = birthday ?: user?.birthday
        user?.phone = phone ?: user?.phone
        // Writes the merged user back so later reads of TempDataStorage.user see the new values.
        TempDataStorage.user = user
        // Lets other subscribers refresh their copy of the profile.
        EventBus.getDefault().post(UpdateUserProfile())
    }

    /**
     * Only a non-empty field is greyed out and disabled. A disabled view gets no clicks, so the
     * R.id.birthdayEditText click can no longer open the date picker.
     */
    private fun disableBirthdayField() {
        if (!(view?.findViewById(R.id.birthdayEditText) as EditText).text.isNullOrEmpty()) {
            (view?.findViewById(R.id.birthdayEditText) as EditText).setBackgroundResource(R.drawable.ic_inputs_background_long_inactive)
            (view?.findViewById(R.id.birthdayEditText) as EditText).isEnabled = false
        }
    }

    /**
     * Builds a custom dialog from alert_profile_updated, with the message passed in and a
     * localized OK button.
     */
    override fun showUpdatedAlert(message: String, isUpdated: Boolean) {
        val typeface =
            Typeface.createFromAsset(
                activity.assets,
                "OpenSans-Semibold.otf"
            )
        val inflater = LayoutInflater.from(activity)
        val convertView: View = inflater.inflate(R.layout.alert_profile_updated, null)
        val alert: AlertDialog =
            AlertDialog.Builder(activity).setView(convertView).create()
        (convertView.findViewById(me.qfer.R.id.icon) as ImageView).setImageResource(
            if (isUpdated) {
                R.drawable.ic_check_email_icon
            } else {
                R.drawable.ic_profile_updated_icon
            }
        )
        (convertView.findViewById(me.qfer.R.id.button) as TextView).text =
            loc?.localization?.get("alert.ok")
        (convertView.findViewById(me.qfer.R.id.button) as TextView).typeface = typeface
        (convertView.findViewById(me.qfer.R.id.button) as TextView).setOnClickListener {
            // OK only closes the dialog; nothing else reacts to it.
            alert.dismiss()
        }
        (convertView.findViewById(R.id.message) as TextView).text = message
        (convertView.findViewById(R.id.message) as TextView).typeface = typeface
        // A transparent window background lets only the custom layout's own shape show.
        alert.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()
    }

    /**
     * Asks for confirmation first; the cancel button just dismisses, and only OK ends the session.
     */
    @OnClick(R.id.logout)
    fun logout() {
        val typeface =
            Typeface.createFromAsset(
                activity.assets,
                "OpenSans-Semibold.otf"
            )
        val inflater = LayoutInflater.from(activity)
        val convertView: View = inflater.inflate(R.layout.alert_logout, null)
        val alert: AlertDialog =
            AlertDialog.Builder(activity).setView(convertView).create()
        (convertView.findViewById(R.id.buttonCancel) as TextView).text =
            loc?.localization?.get("prompt_cancel")
        (convertView.findViewById(R.id.buttonCancel) as TextView).typeface = typeface
        (convertView.findViewById(R.id.buttonCancel) as TextView).setOnClickListener {
            alert.dismiss()
        }
        (convertView.findViewById(R.id.buttonOk) as TextView).text =
            loc?.localization?.get("login.logout")
        (convertView.findViewById(R.id.buttonOk) as TextView).typeface = typeface
        (convertView.findViewById(R.id.buttonOk) as TextView).setOnClickListener {
            // Clears the cached session values and the saved token, ends the Intercom session,
            // finishes this activity and opens StartActivity.
            TempDataStorage.token = null
            TempDataStorage.user = null
            TempDataStorage.photoLink = null
            TempDataStorage.birthday = null
            Util.saveToken(it.context, null)
            Intercom.client().logout()
            activity.finish()
            // The intent is built from the clicked view's context, not from the finished activity.
            startActivity(Intent(it.context, StartActivity::class.java))
        }
        (convertView.findViewById(R.id.message) as TextView).text =
            loc?.localization?.get("login.logout_info")
        (convertView.findViewById(R.id.message) as TextView).typeface = typeface
        alert.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()

    }

    /**
     * Save is idle while the email is empty or equals the stored one, and active otherwise. Each
     * text handler checks only its own field, so the field edited last decides the button state;
     * for example, name edited and email then set back to its stored value leaves save idle.
     */
    @OnTextChanged(R.id.emailEditText)
    fun emailHandleTextChange() {
        if ((view?.findViewById(R.id.emailEditText) as EditText).text.isNullOrEmpty() || (view?.findViewById(
                R.id.emailEditText
            ) as EditText).text.toString() == user?.email
        ) {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_register_background_long)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = false
        } else {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true

        }
    }

    /**
     * Same rule as emailHandleTextChange, compared against user.name.
     */
    @OnTextChanged(R.id.nameEditText)
    fun nameHandleTextChange() {
        if ((view?.findViewById(R.id.nameEditText) as EditText).text.isNullOrEmpty() || (view?.findViewById(
                R.id.nameEditText
            ) as EditText).text.toString() == user?.name
        ) {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_register_background_long)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = false
        } else {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true

        }
    }

    /**
     * Same rule, compared against user.surname.
     */
    @OnTextChanged(R.id.surnameEditText)
    fun surnameHandleTextChange() {
        if ((view?.findViewById(R.id.surnameEditText) as EditText).text.isNullOrEmpty() || (view?.findViewById(
                R.id.surnameEditText
            ) as EditText).text.toString() == user?.surname
        ) {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_register_background_long)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = false
        } else {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true

        }
    }

    /**
     * Compares the text with the stored birthday converted to the display format. If the stored
     * birthday is missing or not in the server format, parsing throws before any branch runs, and
     * the button keeps its state.
     */
    @OnTextChanged(R.id.birthdayEditText)
    fun birthdayHandleTextChange() {
        try {
            val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val birthday = sdf.format(sdf2.parse(user?.birthday))
            if ((view?.findViewById(R.id.birthdayEditText) as EditText).text.isNullOrEmpty() || (view?.findViewById(
                    R.id.birthdayEditText
                ) as EditText).text.toString() == birthday
            ) {
                (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_register_background_long)
                (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = false
            } else {
                (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
                (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true

            }
        } catch (e: Exception) {
            // The failure is only logged, so typing in the field never crashes the screen.
            e.printStackTrace()
        }
    }

    /**
     * Same rule, compared against user.phone without trimming.
     */
    @OnTextChanged(R.id.phoneEditText)
    fun phoneHandleTextChange() {
        if ((view?.findViewById(R.id.phoneEditText) as EditText).text.isNullOrEmpty() || (view?.findViewById(
                R.id.phoneEditText
            ) as EditText).text.toString() == user?.phone
        ) {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_register_background_long)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = false
        } else {
            (view?.findViewById(R.id.save) as TextView).setBackgroundResource(R.drawable.ic_get_started_background)
            (view?.findViewById(R.id.buttonContainer) as LinearLayout).isEnabled = true

        }
    }

    /**
     * Hides the keyboard and stops EventBus delivery before the view is torn down.
     */
    override fun onDestroyView() {
        try {
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the view's window token; if hiding fails, the exception is logged and teardown
            // carries on.
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Must run on every teardown, since onViewCreated registers again when the view is
        // recreated.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
