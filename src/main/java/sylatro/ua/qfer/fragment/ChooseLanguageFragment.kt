/*
 * Shows a list of languages fetched by a presenter; when one is tapped, it saves that language's
 * code and reloads localization, and from profile settings it also sends the code to the profile
 * and the cached user. The presenter created in onViewCreated calls back setLanguages, which
 * stores the list and sets the adapter. onItemClick reads that stored list by position, so taps
 * before the callback do nothing. The "is_profile_setting" argument decides both whether the back
 * button shows and whether the profile is updated.
 */
package sylatro.ua.qfer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import butterknife.OnClick

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.LanguageAdapter
import sylatro.ua.qfer.presenter.ChooseLanguagePresenter
import sylatro.ua.qfer.presenter.impl.ChooseLanguagePresenterImpl
import sylatro.ua.qfer.presenter.impl.LocalizationPresenterImpl
import sylatro.ua.qfer.presenter.impl.ProfilePresenterImpl
import sylatro.ua.qfer.response.Language
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.ChooseLanguageView

class ChooseLanguageFragment : BaseFragment(), ChooseLanguageView, AdapterView.OnItemClickListener {
    private var chooseLanguagePresenter: ChooseLanguagePresenter? = null
    private var languagesList: ArrayList<Language>? = null
    private var isProfileSetting: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater?.inflate(R.layout.fragment_languages, container, false)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, as from the no-argument newInstance, this is false, so the back
        // button stays hidden and taps never update the profile.
        isProfileSetting = arguments?.getBoolean("is_profile_setting") ?: false
        if (isProfileSetting) {
            val backButton = requireView().findViewById<ImageView>(R.id.backButton)
            backButton.visibility = View.VISIBLE
        }

        // The presenter is created once per fragment instance, but getLanguages runs again each
        // time the view is created.
        if (chooseLanguagePresenter == null)
            chooseLanguagePresenter =
                ChooseLanguagePresenterImpl(
                    requireContext(),
                    this
                )
        chooseLanguagePresenter?.getLanguages()
        val list = requireView().findViewById<ListView>(R.id.langList)
        list.onItemClickListener = this
    }

    override fun setLanguages(languages: ArrayList<Language>) {
        // Kept so onItemClick can map a tapped position back to its Language; a later call
        // replaces both the list and the adapter.
        languagesList = languages
        val list = requireView().findViewById<ListView>(R.id.langList)
        list.adapter = LanguageAdapter(requireActivity(), languages)
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        // The title is set from the "profile.change_language" key, and becomes null when no
        // localization map is cached.
        requireView().findViewById<TextView>(R.id.title).text =
            if (localization?.localization != null) localization.localization?.get("profile.change_language") else null
    }

    override fun setTypefaces() {}

    override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
        if (languagesList != null) {
            val code = languagesList!![position].code
            Util.saveLanguage(requireActivity(), code)
            loadLocalization(code)
            if (isProfileSetting) {
                // Only the fourth argument, the language code, is given; the other five are passed
                // as null.
                ProfilePresenterImpl(requireActivity(), this).updateProfile(
                    null,
                    null,
                    null,
                    code,
                    null,
                    null
                )
                // The cached user is changed in memory only when it exists: language and
                // userLanguageCode get the code, and userLanguageName gets the tapped entry's
                // name.
                if (TempDataStorage.user != null)
                    TempDataStorage.user?.language = code
                if (TempDataStorage.user != null)
                    TempDataStorage.user?.userLanguageCode = code
                if (TempDataStorage.user != null)
                    TempDataStorage.user?.userLanguageName = languagesList!![position].name
            }
        }
    }

    private fun loadLocalization(lang:String){
        // The locally loaded localization replaces the cache first, then the presenter requests
        // the localization for lang, passing the profile-setting flag on.
        TempDataStorage.localization = Util.loadLocalization(requireActivity())
        LocalizationPresenterImpl(requireActivity(), this).getLocalization(lang, null, isProfileSetting)
    }

    /**
     * Reuses back, so a presenter callback and the back button both pop this fragment off the back
     * stack.
     */
    override fun goToBack() {
        back()
    }

    @OnClick(R.id.backButton)
    fun back() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object{
        fun newInstance(isProfileSetting: Boolean) : ChooseLanguageFragment{
            val fragment = ChooseLanguageFragment()

            // Capacity 1 matches the single flag stored; the key must match the one read in
            // onViewCreated.
            val bundle = Bundle(1)
            bundle.putBoolean("is_profile_setting", isProfileSetting)
            fragment.arguments = bundle

            return fragment
        }

        fun newInstance() : ChooseLanguageFragment{
            return ChooseLanguageFragment()
        }
    }
}
