/*
 * Produces a device ID string that persists across calls, cached in a volatile field and stored in
 * private preferences. The public overloads default the prefix to empty and caching to on. All of
 * them lead to one method that checks the field, then the preferences, and only then derives a new
 * ID from ANDROID_ID or a random UUID.
 */
package expo.modules.jjnative

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.text.TextUtils
import java.util.UUID

object DeviceUtils {
  private const val KEY_UDID = "KEY_UDID"

  @Volatile
  private var udid: String? = null

  fun getUniqueDeviceId(context: Context): String {
    return getUniqueDeviceId(context, "", true)
  }

  fun getUniqueDeviceId(context: Context, prefix: String): String {
    return getUniqueDeviceId(context, prefix, true)
  }

  fun getUniqueDeviceId(context: Context, useCache: Boolean): String {
    return getUniqueDeviceId(context, "", useCache)
  }

  fun getUniqueDeviceId(context: Context, prefix: String, useCache: Boolean): String {
    // With useCache false, a new ID is derived and overwrites both the field and the stored value.
    // An ID that is already stored is returned whatever prefix is passed.
    if (!useCache) return getUniqueDeviceIdReal(context, prefix)
    if (udid == null) {
      synchronized(this) {
        if (udid == null) {
          val value = getSpUtils(context).getString(KEY_UDID, null)
          if (value != null) {
            udid = value
          } else {
            return getUniqueDeviceIdReal(context, prefix)
          }
        }
      }
    }
    return udid ?: ""
  }

  private fun getUniqueDeviceIdReal(context: Context, prefix: String): String {
    return try {
      val androidID = getAndroidID(context)
      if (!TextUtils.isEmpty(androidID)) {
        saveUdid(context, prefix + "2", androidID)
      } else {
        saveUdid(context, prefix + "9", "")
      }
    } catch (e: Exception) {
      saveUdid(context, prefix + "9", "")
    }
  }

  private fun getAndroidID(context: Context): String {
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // This fixed value and null are both treated as no ID, which sends generation to the random
    // branch.
    return when (id) {
      "9774d56d682e549c" -> ""
      null -> ""
      else -> id
    }
  }

  private fun saveUdid(context: Context, prefix: String, id: String): String {
    udid = getUdid(prefix, id)
    getSpUtils(context).edit().putString(KEY_UDID, udid).apply()
    return udid ?: ""
  }

  /**
   * Example with an empty prefix: a non-empty ID yields "2" plus 32 hex characters, the same for
   * the same ANDROID_ID. An empty ID yields "9" plus 32 random hex characters.
   */
  private fun getUdid(prefix: String, id: String): String {
    if (id.isEmpty()) {
      return prefix + UUID.randomUUID().toString().replace("-", "")
    }
    return prefix + UUID.nameUUIDFromBytes(id.toByteArray()).toString().replace("-", "")
  }

  private fun getSpUtils(context: Context): SharedPreferences {
    return context.getSharedPreferences("DeviceUtils", Context.MODE_PRIVATE)
  }
}
