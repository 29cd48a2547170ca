/*
 * Keeps small pieces of app state on the device. Single values go into SharedPreferences, with one
 * preferences file per setting, and Coordinates and Localization are stored there as Gson JSON
 * strings. The location history, the feedback set and the token are written with Java object
 * serialization into private app files. Each value has a save/load pair that shares the same file
 * and key constants. Loads fall back to a default (0, false, null or an empty collection) when
 * nothing was saved, and the collection loaders also fall back when reading fails. The location
 * history and the feedback set are updated by loading the whole collection, changing it in memory
 * and overwriting the file.
 */
package sylatro.ua.qfer.utils

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import sylatro.ua.qfer.model.AddressModel
import sylatro.ua.qfer.model.FeedbackModel
import sylatro.ua.qfer.model.TokenModel
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Localization

/**
 * Stateless apart from the shared Gson instance, so every method reads or writes storage directly
 * and callers need no setup or call order beyond passing a Context.
 */
object Util {

    /**
     * One Gson instance serves both the Coordinates and the Localization JSON round trips.
     */
    private val gson = Gson()

    private const val LAST_LOCATION_ASK_FILE_KEY = "next_dashboard_ask_location_date_file_key"
    private const val LAST_LOCATION_ASK_KEY = "next_dashboard_ask_location_date_key"

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate loadLastLocationAsk already sees the new value.
     */
    fun saveLastLocationAsk(context: Context, lastDate: Long) {
        context.getSharedPreferences(LAST_LOCATION_ASK_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(LAST_LOCATION_ASK_KEY, lastDate)
                .apply()
    }

    /**
     * Returns 0 when nothing has been saved yet, so callers cannot tell "never saved" apart from
     * an explicit 0.
     */
    fun loadLastLocationAsk(context: Context): Long =
            context.getSharedPreferences(LAST_LOCATION_ASK_FILE_KEY, Context.MODE_PRIVATE)
                    .getLong(LAST_LOCATION_ASK_KEY, 0)

    private const val DEEP_FILE_KEY = "deep_file_key"
    private const val DEEP_KEY = "deep_key"

    fun saveDeep(context: Context, compId: Int) {
        context.getSharedPreferences(DEEP_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putInt(DEEP_KEY, compId)
                .apply()
    }

    /**
     * Returns 0 when no id has been saved.
     */
    fun loadDeep(context: Context): Int =
            context.getSharedPreferences(DEEP_FILE_KEY, Context.MODE_PRIVATE)
                    .getInt(DEEP_KEY, 0)

    private const val LOCATION_HISTORY_FILE_KEY = "location_history_file_key"

    // Puts the location first and keeps up to 9 older entries with a different address
    fun saveLocation(context: Context, location: AddressModel) {
        // Only IOException is caught here, so any other exception thrown while building or writing
        // the list reaches the caller.
        try {
            // A missing or unreadable history comes back as an empty list, so the rewritten file
            // then holds only the new location.
            val locations = loadLocations(context)
            val newList = ArrayList<AddressModel>()
            newList.add(0, location)
            var count = 0
            for (l in locations) {
                // Skipping entries with the same address removes duplicates, and count caps the
                // older entries at 9, so the file holds at most 10. For example, saving B over [A,
                // B, C] gives [B, A, C], and with 12 distinct older entries only the first 9 are
                // kept.
                if (count < 9 && l.address != location.address) {
                    newList.add(l)
                    count++
                }
            }
            // openFileOutput in MODE_PRIVATE replaces the previous file contents, and the nested
            // use blocks close both streams even if writeObject throws.
            context.openFileOutput(LOCATION_HISTORY_FILE_KEY, Context.MODE_PRIVATE).use { fileOutputStream ->
                ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
                    objectOutputStream.writeObject(newList)
                }
            }
        } catch (i: IOException) {
            i.printStackTrace()
        }
    }

    /**
     * Reads back the list written by saveLocation, newest first.
     */
    fun loadLocations(context: Context): ArrayList<AddressModel> {
        return try {
            // A missing file (FileNotFoundException), a corrupt stream or an object that is not an
            // ArrayList all land in the catch below and yield an empty list.
            context.openFileInput(LOCATION_HISTORY_FILE_KEY).use { fileInputStream ->
                ObjectInputStream(fileInputStream).use { objectInputStream ->
                    objectInputStream.readObject() as ArrayList<AddressModel>
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    private const val FEEDBACK_FILE_KEY = "feedback_file_key"

    /**
     * Stores the feedback in the serialized set, replacing any entry that is equal to it.
     */
    fun saveFeedback(context: Context, feedback: FeedbackModel) {
        try {
            val feedBacks = loadFeedbacks(context)
            // HashSet.add leaves an existing equal element in place, so removing it first ensures
            // the passed instance, with its current field values, is the one written.
            feedBacks?.remove(feedback)
            feedBacks?.add(feedback)
            // The whole set is written again on each call, and the streams are closed only when no
            // exception occurs before the close calls.
            val fileOutputStream = context.openFileOutput(FEEDBACK_FILE_KEY, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(fileOutputStream)
            objectOutputStream.writeObject(feedBacks)
            objectOutputStream.close()
            fileOutputStream.close()
        } catch (i: IOException) {
            i.printStackTrace()
        }
    }

    /**
     * Rewrites the feedback file without the given entry. If no equal entry exists, the same set
     * is written back unchanged.
     */
    fun removeFeedback(context: Context, feedback: FeedbackModel) {
        try {
            val feedBacks = loadFeedbacks(context)
            feedBacks?.remove(feedback)
            val fileOutputStream = context.openFileOutput(FEEDBACK_FILE_KEY, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(fileOutputStream)
            objectOutputStream.writeObject(feedBacks)
            objectOutputStream.close()
            fileOutputStream.close()
        } catch (i: IOException) {
            i.printStackTrace()
        }
    }

    /**
     * Any failure, including the file not existing yet, returns a fresh empty set, so callers
     * always receive a non-null set.
     */
    fun loadFeedbacks(context: Context): HashSet<FeedbackModel> {
        return try {
            context.openFileInput(FEEDBACK_FILE_KEY).use { fileInputStream ->
                ObjectInputStream(fileInputStream).use { objectInputStream ->
                    objectInputStream.readObject() as HashSet<FeedbackModel>
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return HashSet()
        }
    }

    private const val PAYMENT_METHOD_FILE_KEY = "payment_method_file_key"
    private const val PAYMENT_METHOD_KEY = "payment_method_key"

    fun savePaymentMethod(context: Context, method: Int) {
        context.getSharedPreferences(PAYMENT_METHOD_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putInt(PAYMENT_METHOD_KEY, method)
                .apply()
    }

    /**
     * SharedPreferences.getInt with a default of 0 never yields null, so this returns 0 when no
     * method has been saved despite the nullable type.
     */
    fun loadPaymentMethod(context: Context): Int? =
            context.getSharedPreferences(PAYMENT_METHOD_FILE_KEY, Context.MODE_PRIVATE)
                    .getInt(PAYMENT_METHOD_KEY, 0)

    private const val LAST_SHOW_CHAT_FILE_KEY = "last_show_chat_file_key"
    private const val LAST_SHOW_CHAT_KEY = "last_show_chat_key"

    fun saveLastShowChat(context: Context, time: Long) {
        context.getSharedPreferences(LAST_SHOW_CHAT_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(LAST_SHOW_CHAT_KEY, time)
                .apply()
    }

    /**
     * Returns 0 when no time has been saved; the nullable return type is never null on this path.
     */
    fun loadLastShowChat(context: Context): Long? =
            context.getSharedPreferences(LAST_SHOW_CHAT_FILE_KEY, Context.MODE_PRIVATE)
                    .getLong(LAST_SHOW_CHAT_KEY, 0)

    private const val TOKEN_FILE_KEY = "token_file_key"

    /**
     * Passing null serializes a null reference, after which loadToken returns null, so this call
     * also clears the stored token.
     */
    fun saveToken(context: Context, token: TokenModel?) {
        try {
            val fileOutputStream = context.openFileOutput(TOKEN_FILE_KEY, Context.MODE_PRIVATE)
            val objectOutputStream = ObjectOutputStream(fileOutputStream)
            objectOutputStream.writeObject(token)
            objectOutputStream.close()
            fileOutputStream.close()
        } catch (i: IOException) {
            i.printStackTrace()
        }
    }

    /**
     * Deserializes the object written by saveToken. A missing file raises FileNotFoundException,
     * which is an IOException, so it returns null.
     */
    fun loadToken(context: Context): TokenModel? {
        return try {
            context.openFileInput(TOKEN_FILE_KEY).use { fileInputStream ->
                ObjectInputStream(fileInputStream).use { objectInputStream ->
                    objectInputStream.readObject() as TokenModel?
                }
            }
        } catch (i: IOException) {
            i.printStackTrace()
            return null
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            return null
        }

    }

    private const val PREF_TOKEN_TIMESTAMP = "tokentime"
    private const val PREF_TOKEN = "authtoken"

    /**
     * Both token readers use the app's default SharedPreferences, not the serialized token file
     * used by saveToken and loadToken. The expiry reads as 0 when absent.
     */
    fun getTokenExpire(context: Context): Long = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(PREF_TOKEN_TIMESTAMP, 0)

    fun getAuthToken(context: Context): String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_TOKEN, null)

    /**
     * clear() removes every key in the default preferences file, not only the two token keys read
     * above.
     */
    fun clearOldToken(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply()
    }

    private const val FB_TOKEN_FILE_KEY = "fb_token_file_key"
    private const val FB_TOKEN_KEY = "fb_token_key"

    /**
     * Token and user id go into one editor, so they are applied together. Passing null for either
     * removes that key instead of storing a value.
     */
    fun saveFBToken(context: Context, token: String?, userId: String?) {
        context.getSharedPreferences(FB_TOKEN_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(FB_TOKEN_KEY, token)
                .putString("user_id", userId)
                .apply()
    }

    /**
     * Returns null when no token has been saved.
     */
    fun loadFBToken(context: Context): String? =
            context.getSharedPreferences(FB_TOKEN_FILE_KEY, Context.MODE_PRIVATE)
                    .getString(FB_TOKEN_KEY, null)

    fun loadFBUserId(context: Context): String? =
            context.getSharedPreferences(FB_TOKEN_FILE_KEY, Context.MODE_PRIVATE)
                    .getString("user_id", null)

    private const val COORDINATES_FILE_KEY = "coordinates_file_key"
    private const val COORDINATES_KEY = "coordinates_key"

    /**
     * Gson turns a null argument into the JSON literal null, which loadCustomLocation reads back
     * as a null Coordinates.
     */
    fun saveCustomLocation(context: Context, coordinates: Coordinates?) {
        context.getSharedPreferences(COORDINATES_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(COORDINATES_KEY, gson.toJson(coordinates))
                .apply()
    }

    /**
     * No exception is caught here, so a stored string that Gson cannot parse as Coordinates
     * propagates Gson's exception to the caller.
     */
    fun loadCustomLocation(context: Context): Coordinates? =
            gson.fromJson(context.getSharedPreferences(COORDINATES_FILE_KEY, Context.MODE_PRIVATE)
                    .getString(COORDINATES_KEY, ""), Coordinates::class.java)

    private const val LANGUAGE_FILE_KEY = "language_file_key"
    private const val LANGUAGE_KEY = "language_key"

    /**
     * The language value is stored as given; no check is done on its format.
     */
    fun saveLanguage(context: Context, lang: String) {
        context.getSharedPreferences(LANGUAGE_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(LANGUAGE_KEY, lang)
                .apply()
    }

    fun loadLanguage(context: Context): String =
            context.getSharedPreferences(LANGUAGE_FILE_KEY, Context.MODE_PRIVATE)
                    .getString(LANGUAGE_KEY, "")

    private const val TUTORIAL_FILE_KEY = "tutorial_file_key"
    private const val TUTORIAL_KEY = " TUTORIAL_key"

    /**
     * Stores a Long under its own preferences file, independent of the other flags.
     */
    fun seveTutorial(context: Context, isNeed: Long) {
        context.getSharedPreferences(TUTORIAL_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(TUTORIAL_KEY, isNeed)
                .apply()
    }

    /**
     * Returns 0 when no value was saved.
     */
    fun loadTutrial(context: Context): Long =
            context.getSharedPreferences(TUTORIAL_FILE_KEY, Context.MODE_PRIVATE)
                    .getLong(TUTORIAL_KEY, 0)

    private const val CLOSED_FILE_KEY = "closed_file_key"
    private const val CLOSED_KEY = " closed_key"

    /**
     * Same pattern as seveTutorial, with a separate file and key.
     */
    fun seveLastClosed(context: Context, isNeed: Long) {
        context.getSharedPreferences(CLOSED_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(CLOSED_KEY, isNeed)
                .apply()
    }

    /**
     * Returns 0 when no value was saved.
     */
    fun loadLastClosed(context: Context): Long =
            context.getSharedPreferences(CLOSED_FILE_KEY, Context.MODE_PRIVATE)
                    .getLong(CLOSED_KEY, 0)

    private const val BY_REGISTER_DATE_FROM_FILE_KEY = "by_register_date_from_file_key"
    private const val BY_REGISTER_DATE_FROM_KEY = " by_register_date_from_key"

    /**
     * Stores a Long in its own preferences file; nothing in this object interprets the value.
     */
    fun saveByRegisterDate(context: Context, isNeed: Long) {
        context.getSharedPreferences(BY_REGISTER_DATE_FROM_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(BY_REGISTER_DATE_FROM_KEY, isNeed)
                .apply()
    }

    /**
     * Returns 0 when no value was saved.
     */
    fun loadByRegisterDate(context: Context): Long =
            context.getSharedPreferences(BY_REGISTER_DATE_FROM_FILE_KEY, Context.MODE_PRIVATE)
                    .getLong(BY_REGISTER_DATE_FROM_KEY, 0)

    private const val ADD_FIRST_ITEM_FILE_KEY = "add_first_item_file_key"
    private const val ADD_FIRST_ITEM_KEY = " add_first_item_key"

    /**
     * Each boolean flag from here down has its own preferences file, so clearing or changing one
     * leaves the others untouched.
     */
    fun saveFirstItem(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(ADD_FIRST_ITEM_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ADD_FIRST_ITEM_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false, so the flag reads true only after a save with true.
     */
    fun loadFirstItem(context: Context): Boolean =
            context.getSharedPreferences(ADD_FIRST_ITEM_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(ADD_FIRST_ITEM_KEY, false)

    private const val FIRST_OPEN_FILE_KEY = "first_open_file_key"
    private const val FIRST_OPEN_KEY = " first_open_key"

    fun saveFirstOpen(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false until saveFirstOpen stores true.
     */
    fun loadFirstOpen(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_KEY, false)

    private const val FIRST_OPEN_WITHOUT_CONTENT_FILE_KEY = "first_open_without_content_file_key"
    private const val FIRST_OPEN_WITHOUT_CONTENT_KEY = " first_open_without_content_key"

    fun saveFirstOpenWithoutContent(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_WITHOUT_CONTENT_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_WITHOUT_CONTENT_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenWithoutContent(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_WITHOUT_CONTENT_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_WITHOUT_CONTENT_KEY, false)

    private const val FIRST_OPEN_WITH_CONTENT_FILE_KEY = "first_open_with_content_file_key"
    private const val FIRST_OPEN_WITH_CONTENT_KEY = " first_open_with_content_key"

    fun saveFirstOpenWithContent(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_WITH_CONTENT_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_WITH_CONTENT_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenWithContent(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_WITH_CONTENT_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_WITH_CONTENT_KEY, false)

    private const val FIRST_OPEN_WITH_FOLLOW_FILE_KEY = "first_open_with_follow_file_key"
    private const val FIRST_OPEN_WITH_FOLLOW_KEY = " first_open_with_follow_key"

    fun saveFirstOpenWithFollow(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_WITH_FOLLOW_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_WITH_FOLLOW_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenWithFollow(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_WITH_FOLLOW_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_WITH_FOLLOW_KEY, false)

    private const val FIRST_OPEN_WITHOUT_FOLLOW_FILE_KEY = "first_open_without_follow_file_key"
    private const val FIRST_OPEN_WITHOUT_FOLLOW_KEY = " first_open_without_follow_key"

    fun saveFirstOpenWithoutFollow(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_WITHOUT_FOLLOW_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_WITHOUT_FOLLOW_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenWithoutFollow(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_WITHOUT_FOLLOW_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_WITHOUT_FOLLOW_KEY, false)

    private const val FIRST_OPEN_OFFER_FILE_KEY = "first_open_offer_file_key"
    private const val FIRST_OPEN_OFFER_KEY = " first_open_offer_key"

    fun saveFirstOpenOffer(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_OFFER_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_OFFER_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenOffer(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_OFFER_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_OFFER_KEY, false)

    private const val FIRST_OPEN_STAMP_FILE_KEY = "first_open_stamp_file_key"
    private const val FIRST_OPEN_STAMP_KEY = " first_open_stamp_key"

    fun saveFirstOpenStamp(context: Context, isAdd: Boolean) {
        context.getSharedPreferences(FIRST_OPEN_STAMP_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_OPEN_STAMP_KEY, isAdd)
                .apply()
    }

    /**
     * Defaults to false when never saved.
     */
    fun loadFirstOpenStamp(context: Context): Boolean =
            context.getSharedPreferences(FIRST_OPEN_STAMP_FILE_KEY, Context.MODE_PRIVATE)
                    .getBoolean(FIRST_OPEN_STAMP_KEY, false)

    /**
     * Looks up this app's own package to read the versionName of the installed build.
     */
    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo!!.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.0"
        }
    }

    private const val LOCALIZATION_FILE_KEY = "localization_file_key"
    private const val LOCALIZATION_KEY = "localizatione_key"

    /**
     * The Localization object is stored as a Gson JSON string, which loadLocalization parses back.
     */
    fun saveLocalization(context: Context, localization: Localization) {
        context.getSharedPreferences(LOCALIZATION_FILE_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(LOCALIZATION_KEY, gson.toJson(localization))
                .apply()
    }

    /**
     * As with loadCustomLocation, parse errors are not caught and reach the caller.
     */
    fun loadLocalization(context: Context): Localization? =
            gson.fromJson(context.getSharedPreferences(LOCALIZATION_FILE_KEY, Context.MODE_PRIVATE)
                    .getString(LOCALIZATION_KEY, ""), Localization::class.java)

}
