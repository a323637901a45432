/*
 * Static helpers that read device and environment state through the application instance from
 * SeldezoBaseApplication and return readable strings, flags or codes. Many of them swallow
 * platform failures and return a fallback value, such as false, null, "en" or an error text,
 * instead of throwing. Platform methods that may be absent are looked up by reflection on first
 * use. Each found Method is cached in a static field next to a checked flag, so a failed lookup is
 * not repeated. Telephony presence is cached the same way in a tri-state int. The audio probe
 * builds its report from one private helper per sample rate and source.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.AppServices;
import app.chat.Log2;
import app.core.DeviceInfo;
import app.core.EmulatorDetector;
import app.settings2.ConfigAccess;
import app.settings2.MutableValue;
import app.settings2.SettingSource;
import app.settings2.SettingsStore;
import app.settings2.ValueMap;

import com.seldezo.ui.UiUtils;
import com.seldezo.ui.SeldezoBaseApplication;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.media.MediaSink;

import org.json.JSONArray;

public final class DeviceInfo2 {
  /**
   * Reads the sticky battery broadcast by registering a null receiver, which returns the last
   * ACTION_BATTERY_CHANGED intent without subscribing. The result looks like "45% charging". Any
   * failure, such as a zero scale making the division throw, comes back as "exception: ..."
   * instead of propagating.
   */
  public static String getBatteryStatus() {
    try {
      String res;
      Context context = SeldezoBaseApplication.getInstance();
      Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (i != null) {
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Integer division after scaling: level 7 on scale 10 gives 700 / 10 = 70, so "70% ".
        res = ((level * 100) / scale) + "% ";
        switch (status) {
          case BatteryManager.BATTERY_STATUS_CHARGING:
            res += "charging";
            break;
          case BatteryManager.BATTERY_STATUS_DISCHARGING:
            res += "discharging";
            break;
          case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            res += "not charging";
            break;
          case BatteryManager.BATTERY_STATUS_FULL:
            res += "full";
            break;
          // Other status codes, including the unknown one, are shown with their raw number.
          default:
            res += "unknown (" + status + ")";
            break;
        }
      } else {
        res = "can't obtain info";
      }
      return res;
    } catch (Throwable err) {
      return "exception: " + err;
    }
  }

  /**
   * Lists every key of the value map as "key=value\n", reading each value from the settings store
   * with SettingSource.ANY. The value held in the map picks which typed getter runs and also
   * serves as its default, so a key absent from the store prints the held value. Keys with a null
   * holder, a null value or any other value type are skipped. A null access object yields an empty
   * list.
   */
  @NonNull
  public static List<String> describeValues(@Nullable ConfigAccess configAccess) {
    List<String> res = new ArrayList<>();
    if (configAccess == null) {
      return res;
    }
    ValueMap values = configAccess.values();
    SettingsStore settings = configAccess.store();
    for (String key : values.keys()) {
      MutableValue mv = values.getValue(key);
      if (mv == null) {
        continue;
      }
      Object oldValue = mv.getValue();
      if (oldValue instanceof Integer) {
        res.add(key + "=" + settings.getInt(key, (Integer) oldValue, SettingSource.ANY) + "\n");
      } else if (oldValue instanceof Long) {
        res.add(key + "=" + settings.getLong(key, (Long) oldValue, SettingSource.ANY) + "\n");
      } else if (oldValue instanceof Boolean) {
        res.add(key + "=" + settings.getBoolean(key, (Boolean) oldValue, SettingSource.ANY) + "\n");
      } else if (oldValue instanceof String) {
        res.add(key + "=" + settings.getString(key, (String) oldValue, SettingSource.ANY) + "\n");
      } else if (oldValue instanceof JSONArray) {
        res.add(key + "=" + settings.getJsonArray(key, (JSONArray) oldValue, SettingSource.ANY) + "\n");
      }
    }
    return res;
  }

  /**
   * Treats the embedded build stamp as milliseconds since the epoch and formats it in the default
   * locale's short date-time style, followed by the default time zone's short name. If the text is
   * not a number, it is returned unchanged.
   */
  @NonNull
  public static String formatBuildDate() {
    String buildTime = "1658263611678";
    long time;
    try {
      time = Long.parseLong(buildTime);
    } catch (NumberFormatException e) {
      return buildTime;
    }
    Date date = new Date(time);
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
        + " " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
  }

  /**
   * Returns the TelephonyManager call state. When that reports idle on API 21 or later, it asks
   * TelecomManager instead, so a call seen only by the telecom service is still reported.
   */
  @SuppressLint("WrongConstant")
  public static int getCallState() {
    int res = 0;
    try {
      Context context = SeldezoBaseApplication.getInstance();
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        res = tm.getCallState();
      }
    } catch (Throwable ex) {
    }
    boolean ongoing = res != TelephonyManager.CALL_STATE_IDLE;
    if (ongoing) {
      return res;
    }

    // On Lollipop or later, also ask the telecom service
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return res;
    }
    Context context = SeldezoBaseApplication.getInstance();
    Object tm = context.getSystemService(Context.TELECOM_SERVICE);
    if (tm == null) {
      return res;
    }

    // TelecomManager.getCallState is resolved by reflection only on the first call.
    // callStateChecked is set even when the lookup fails, so the search is not repeated and later
    // calls return the telephony result.
    if (!callStateChecked) {
      try {
        Class<?> managerClass = Class.forName("android.telecom.TelecomManager");
        callStateMethod = managerClass.getMethod("getCallState");
        callStateMethod.setAccessible(true);
      } catch (Throwable ex) {
      }
      callStateChecked = true;
    }
    if (callStateMethod == null) {
      return res;
    }
    try {
      Object rawResult = callStateMethod.invoke(tm);
      // A non-Integer result falls through and keeps the idle value.
      if (rawResult instanceof Integer) {
        res = ((Integer) rawResult).intValue();
        return res;
      }
    } catch (Throwable ex) {
      Log2.logException("Failed to get call state", ex);
    }

    return res;
  }

  /**
   * Two-letter lower-case language code of the default locale; for example "fil" becomes "fi". An
   * empty language falls back to "en".
   */
  public static String getLanguageCode() {
    String lang = Locale.getDefault().getLanguage();
    if (lang == null) {
      lang = "";
    }
    lang = ImageUtils.toLowerCaseChars(lang);
    if (lang.length() > 2) {
      lang = lang.substring(0, 2);
    }
    if (lang.length() > 0) {
      return lang;
    } else {
      return "en";
    }
  }

  /**
   * Builds "lang-country" from the default locale, with each part lower-cased and cut to two
   * characters. The country is dropped when empty. An empty language yields "en" whatever the
   * country is.
   */
  public static String getLocaleTag() {
    // Two-letter language and country codes, e.g. "en-us"
    String lang = Locale.getDefault().getLanguage();
    if (lang == null) {
      lang = "";
    }
    lang = ImageUtils.toLowerCaseChars(lang);
    if (lang.length() > 2) {
      lang = lang.substring(0, 2);
    }
    String country = Locale.getDefault().getCountry();
    if (country == null) {
      country = "";
    }
    country = ImageUtils.toLowerCaseChars(country);
    if (country.length() > 2) {
      country = country.substring(0, 2);
    }
    if (lang.length() > 0) {
      if (country.length() > 0) {
        return lang + "-" + country;
      } else {
        return lang;
      }
    } else {
      return "en";
    }

  }

  /**
   * Marks devices flagged by EmulatorDetector; otherwise returns manufacturer and model separated
   * by a space.
   */
  public static String getDeviceModel() {
    if (EmulatorDetector.isEmulator()) {
      return "Emulator (" + DeviceInfo.getManufacturer() + ", " + DeviceInfo.getModel() + ")";
    } else {
      return DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel();
    }
  }

  /**
   * Returns the line-1 number only when it is non-empty and the SIM is ready. A missing service, a
   * SecurityException from absent phone permission, an empty number or any other SIM state gives
   * null.
   */
  @SuppressLint("HardwareIds")
  public static String getPhoneNumber() {
    Context context = SeldezoBaseApplication.getInstance();
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return null;
    }

    String res = null;
    try {
      res = tm.getLine1Number();
    } catch (SecurityException ex) {
    }
    if (ImageUtils.isEmpty(res)) {
      return null;
    }
    if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
      return null;
    }
    return res;
  }

  /**
   * Puts one frame on each line, indented by three spaces, with no newline after the last. A null
   * or empty array, or any failure while formatting, gives an empty string.
   */
  public static String formatStackTrace(StackTraceElement[] trace) {
    try {
      StringBuilder res = new StringBuilder();
      if ((trace != null) && (trace.length > 0)) {
        for (int i = 0; i < trace.length; i++) {
          res.append("   ");
          res.append(trace[i].toString());
          if (i < trace.length - 1) {
            res.append("\n");
          }
        }
      }
      return res.toString();
    } catch (Throwable ex) {
    }
    return "";
  }

  /**
   * True if the device declares the rear, any-facing or front camera feature.
   */
  @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
  public static boolean hasCamera() {
    return UiUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA)
        || UiUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA_ANY)
        || UiUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA_FRONT);
  }

  /**
   * Reports Do Not Disturb as on whenever the interruption filter is anything but
   * INTERRUPTION_FILTER_ALL. The getter is looked up once by reflection, like the call-state
   * method. Below API 23, after a failed lookup or on any error, the answer is false.
   */
  @TargetApi(23)
  public static boolean isDoNotDisturbOn() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }

    if (!filterChecked) {
      try {
        notificationFilterMethod = NotificationManager.class.getMethod("getCurrentInterruptionFilter");
      } catch (NoSuchMethodException ex) {
      }
      filterChecked = true;
    }
    if (notificationFilterMethod == null) {
      return false;
    }

    try {
      Context context = SeldezoBaseApplication.getInstance();
      Object notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE);

      Object rawFilter = notificationFilterMethod.invoke(notificationManager);
      if (rawFilter instanceof Integer) {
        int filter = ((Integer) rawFilter).intValue();
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL;
      }
    } catch (Throwable ex) {
    }

    return false;
  }

  /**
   * From API 19 the LOCATION_MODE setting decides, and a missing setting counts as off. Older
   * releases treat a non-empty list of allowed providers as enabled.
   */
  @TargetApi(19)
  public static boolean isLocationEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        Context context = SeldezoBaseApplication.getInstance();
        int option = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        return !(option == Settings.Secure.LOCATION_MODE_OFF);
      } catch (Throwable ex) {
      }
      return false;
    } else {
      Context context = SeldezoBaseApplication.getInstance();
      String option = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      return !TextUtils.isEmpty(option);
    }
  }

  /**
   * Returns false only for an Amazon device whose lower-cased model contains "kfsowi", "kfot" or
   * "kindle fire", when the media sink is absent or reports neither a Bluetooth nor a wired
   * headset connection. Every other device gives true.
   */
  public static boolean isKindleWithoutStore() {
    if (!DeviceInfo.isAmazonDevice()) {
      return true;
    }

    String model = ImageUtils.toLowerCaseChars(DeviceInfo.getModel());
    MediaSink mediaSink = AppServices.getMediaSink();
    if ((model.contains("kfsowi")) || (model.contains("kfot")) || (model.contains("kindle fire"))) {
      if ((mediaSink != null) && ((mediaSink.isBluetoothConnected()) || (mediaSink.isWiredHeadsetConnected()))) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Defaults to true when the audio service is missing or throws, so only a confirmed silent or
   * vibrate mode returns false.
   */
  public static boolean isRingerNormal() {
    try {
      Context context = SeldezoBaseApplication.getInstance();
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audio != null) {
        int mode = audio.getRingerMode();
        return mode == AudioManager.RINGER_MODE_NORMAL;
      }
    } catch (Throwable err) {
    }
    return true;
  }

  public static boolean hasTelephony() {
    // The feature check runs on first use only; afterwards the cached 1 or 0 answers.
    if (DeviceInfo2.cachedTelephony < 0) {
      DeviceInfo2.cachedTelephony = UiUtils.hasSystemFeature2(PackageManager.FEATURE_TELEPHONY) ? 1 : 0;
    }
    return DeviceInfo2.cachedTelephony == 1;
  }

  /**
   * Probes recording at five sample rates, each with the MIC source and then the DEFAULT source.
   * This gives ten lines separated by single newlines, with no leading newline because the first
   * check sees an empty builder.
   */
  public static String getAudioRecordInfo() {
    StringBuilder res = new StringBuilder();
    SampleRate[] rates = new SampleRate[] {
        new SampleRate(44100),
        new SampleRate(22050),
        new SampleRate(16000),
        new SampleRate(11025),
        new SampleRate(8000),
    };
    for (SampleRate rate : rates) {
      if (res.length() > 0) {
        res.append("\n");
      }
      res.append(describeRecordConfig(rate, MediaRecorder.AudioSource.MIC));
      res.append("\n");
      res.append(describeRecordConfig(rate, MediaRecorder.AudioSource.DEFAULT));
    }
    return res.toString();
  }

  /**
   * Tries to create a mono 16-bit AudioRecord at the given rate and source with exactly the
   * minimum buffer size, then releases it. It reports one line such as "8000 Hz mono mic <size>
   * bytes x 1 : success". A non-positive minimum, which includes the error codes getMinBufferSize
   * returns, skips the attempt and reports "can't detect block size".
   */
  private static String describeRecordConfig(SampleRate rate, int device) {
    int minBufferSize = 0;
    try {
      minBufferSize = AudioRecord.getMinBufferSize(rate.rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    } catch (Throwable ex) {
    }
    String status;
    AudioRecord res = null;
    if (minBufferSize > 0) {
      status = null;
      // The multiplier of 1 matches the literal "x 1" printed below, so changing one means
      // changing the other.
      int bufferSize = minBufferSize * 1;
      try {
        res = new AudioRecord(device, rate.rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The recorder is never started; stop is called only on an initialized instance, and
        // release follows either way.
        if (res.getState() == AudioRecord.STATE_INITIALIZED) {
          try {
            res.stop();
          } catch (Throwable ee2) {
            Log2.logException("Failed to stop recorder", ee2);
          }
        } else {
          status = "device can't initialize";
        }
      } catch (Throwable ee2) {
        // The exception text is prefixed with "; ", so it prints as "error (; ...)".
        status = "; " + ee2;
      }
    } else {
      status = "can't detect block size";
    }
    // Release runs whether or not initialization succeeded, which frees the native recorder in
    // both cases.
    if (res != null) {
      try {
        res.release();
      } catch (Throwable ee2) {
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append("");
    sb.append(rate.rate);
    sb.append(" Hz ");
    sb.append("mono ");
    // Maps the source constant to a short label; DEFAULT and any unlisted value print "default".
    if (device == MediaRecorder.AudioSource.MIC) {
      sb.append("mic");
    } else if (device == MediaRecorder.AudioSource.VOICE_UPLINK) {
      sb.append("uplink");
    } else if (device == MediaRecorder.AudioSource.VOICE_DOWNLINK) {
      sb.append("dnlink");
    } else if (device == MediaRecorder.AudioSource.VOICE_CALL) {
      sb.append("call");
    } else if (device == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
      sb.append("comm");
    } else {
      sb.append("default");
    }
    sb.append(" ");
    sb.append(minBufferSize);
    sb.append(" bytes x ");
    sb.append(1);
    sb.append(" : ");
    sb.append((status == null) ? "success" : ("error (" + status + ")"));
    return sb.toString();
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isQOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  public static String getPackageName() {
    return SeldezoBaseApplication.getInstance().getPackageName();
  }

  public static String getCurrentStackTrace() {
    return DeviceInfo2.formatStackTrace(Thread.currentThread().getStackTrace());
  }

  public static boolean hasTouchscreen() {
    return UiUtils.hasSystemFeature2(PackageManager.FEATURE_TOUCHSCREEN);
  }

  /**
   * Holds one sample rate in Hz for the probe list.
   */
  @SuppressLint("InlinedApi")
  private static final class SampleRate {
    public SampleRate(int rate) {
      this.rate = rate;
    }

    int rate;
  }

  /**
   * -1 means not yet checked; after that it is 1 or 0 (see hasTelephony).
   */
  private static int cachedTelephony = -1;
  /**
   * The checked flags make each reflective lookup run once; the matching Method stays null when
   * its lookup failed.
   */
  private static boolean callStateChecked = false;
  private static boolean filterChecked = false;
  private static Method callStateMethod = null;
  private static Method notificationFilterMethod = null;

  public static boolean hasBluetooth() {
    return UiUtils.hasSystemFeature2(PackageManager.FEATURE_BLUETOOTH);
  }
}
