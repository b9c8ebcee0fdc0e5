/*
 * Holds the client's build-time constants and the mutable settings read from INI-style sys.txt and
 * device .ini files into a LayeredConfig. The static initializer sets default external-storage
 * paths and loads the bundled sys.txt. initialize() then resets those paths, loads sys.txt from
 * storage and calls reload(RELOAD_AT_INIT), which layers the bundled sys.txt, a device .ini chosen
 * from data.zip, and the storage and private-folder copies. loadConfig detects a BOM charset,
 * splits each text into sections and key/value pairs, and adds them with a priority and a source
 * label. UpdateCache copies selected keys into the public static fields, so those fields change
 * only when it runs; other keys are read through the get* methods.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All members are static. Loading the class runs the field initializers and then the static block,
 * so Application.anApplication must already be non-null: packageName and serverFolder call methods
 * on it, and a null there fails class initialization.
 */
public class Config{
  // compile-time values //

  final public static boolean use_permission_phone = true;
  final public static boolean use_permission_location = true;
  final public static boolean use_permission_storage = true;
  final public static boolean use_permission_microphone = true;
  final public static boolean use_permission_contacts = false;
  final public static boolean permission_location_is_critical = true;
  final public static boolean permission_phone_is_critical = true;
  final public static boolean permission_storage_is_critical = true;
  final public static boolean permission_microphone_is_critical = false;
  final public static boolean permission_contacts_is_critical = false;

  public static boolean enableInsertContactWithNewApi = false;

  /**
   * Entry name that getAliasesIni looks up under config/devices/ inside data.zip.
   */
  private static final String aliases_ini = "!aliases.ini";

  final public static int licencing_validity_period = 30;

  // THE program name
  final public static String appname = "iGO";

  /**
   * Read once at class load; dataFolderName, setDefaultSdcardDir and the external-files branch in
   * UpdateCache all build paths from it.
   */
  final public static String packageName = Application.anApplication.getApplicationContext().getPackageName();

  /**
   * getParent() of the files directory plus a slash, so names such as sys.txt or data.zip can be
   * appended directly; serverStartDir, and through it translatePath, reuse this value.
   */
  final public static String serverFolder = Application.anApplication.getFilesDir() .getParent() + "/"; // the app's private data folder
  final public static String libName = "igo_jni";

  // Helper constants
  private final static String logname = "Config";
  /**
   * Value the Play expansion version fields hold until [android] play_main_exp_version or
   * play_patch_exp_version sets them in UpdateCache.
   */
  public final static int PLAY_EXP_INVALID_VERSION = 0;

  /**
   * The public key for Google Play based licencing
   **/
  public static byte[] playStorePublicKey = new byte[] {
    /* PLAY_STORE_PUBLIC_KEY */
    };
    public static boolean publicKeyDecodeNeeded = true;
  // Compilation flag

    public static final boolean isGooglePlay = true;

  /**
   * Both literals are equal, so this evaluates to true.
   */
  final public static boolean inAppShopEnabled = "1".equals("1");

  // main expansion file version used by the Play licencer
  public static int play_main_exp_version = PLAY_EXP_INVALID_VERSION;

  // patch expansion file version used by the Play licencer
  public static int play_patch_exp_version = PLAY_EXP_INVALID_VERSION;

  // accepted file extensions per content type
  final public static String[] extlist_license = { ".lic", ".lyc" };
  final public static String[] extlist_lang = { ".zip", ".gro" };
  final public static String[] extlist_voice = { ".zip", ".gro" };
  final public static String[] extlist_plugins = { ".zip"};

  final public static String[] assets_to_install = { 
    "data.zip",
    "data.gro",
    "branding.zip",
    "branding.gro"
  	};

  final public static String[] gravis71g_build_model_names = { "Gravis 71G", "C_701" };

  /**
   * The empty literal never equals "1", so is_toolbox and is_synctool are both false.
   */
  public static final boolean is_toolbox = "".equals("1");
  public static final boolean is_synctool = "".equals("1");

  // Synctool IGO related stuff
  public static String def_generic_synctool_igo_package_name = "com.cyvotor.igo.javaclient";
  public static int def_generic_synctool_kill_igo_trycount = 3;
  public static int def_generic_synctool_waiting_time = 1000;
  public static String generic_synctool_update_media_root_path = "/mnt/sdcard/synctool/updates";
  public static String generic_synctool_update_media_checksum_path = "";
  public static String generic_synctool_update_media_update_checksum_md5 = "update_checksum.md5";
  public static String generic_synctool_update_media_path_subfolder = "";
  public static boolean generic_synctool_postpone_mediapath_check = false;
  public static String generic_synctool_update_media_zip_extension = "sku";

  public static boolean generic_synctool_use_update_checksum = true;

  /**
   * The literal "$START_ON_GCOOR" differs from "1", so this is false.
   */
  public static final boolean start_on_GCoor     = "$START_ON_GCOOR".equals("1");
  public static final boolean def_register_functors = true;

  /**
   * The literal is non-empty, so this evaluates to true.
   */
  public static final boolean enable_navigateto_processer = !"$ENABLE_NAVIGATETO_PROCESSER".equals("");

  /**
   * install_to_sd and load_systxt_from_sd both compare a non-empty literal with "" and are
   * therefore true; load_systxt_from_sd gates loadConfigFromSd and, through sd_config_allowed, the
   * storage device-config lookup in reload.
   */
  public static final boolean install_to_sd      = !"1".equals("");
  public static final boolean load_systxt_from_sd= ! "0".equals("");
  public static boolean ignore_spoofed_keys = true;

  public static boolean select_eglconfig_zeroalpha = false;

  public static boolean getdeviceid_gemini = false;

  private static final boolean egl_implementation_hardware = true;
  private static final int egl_display_index = 0;
  private static final String egl_cfg = "/system/lib/egl/egl.cfg";
  private static final String egl_cfg_missing_fallback="/system/lib/egl/libGLES_android.so";
  /**
   * find_libEGL puts the tag from a matching egl.cfg line into each pattern with String.format and
   * tries them in this order.
   */
  private static final String[] egl_variants = new String[] {
    "/system/lib/egl/libGLES_%s.so",
    "/system/lib/egl/libEGL_%s.so",
    "/system/lib/egl/libGLES_v1_CM_%s.so",
    "/system/lib/egl/libGLES_v2_%s.so",
  };


	public static final boolean useCustomLicensingPolicy = true;

  // Build parameters (passed to the above build) //

  final public static boolean debug              = !"".equals("") || "".equals("DEBUG");
  /**
   * debug above and gdb both evaluate to false, because every literal comparison in them fails;
   * logcat_level therefore starts at 3 rather than 5.
   */
  final public static boolean gdb                = !"".equals("") || "".equals("GDB");
  /**
   * Same value as load_systxt_from_sd. reload reads it to decide whether a device config may be
   * looked up in the data.zip under sdcardDir.
   */
  private final static boolean sd_config_allowed  = load_systxt_from_sd;
  final public static boolean googleaddressdecoder = false;
  
  public static final int gps_time_treshold = 1471228928;
  public static final int getGpsMinTime = 999;

  public static final String resourceszip = "resources.zip";
  public static final String contentzip = "content.zip";
  public static final String licensezip = "license.zip";
  public static final String pluginszip = "ui_plugins.zip";
  public static final String oslangcodes_ini = "content/config/oslangcodes.ini";
  public static final String bipbip_filename = "audio/!bipbip.wav";
  public static final String def_additional_assets = "";

  final public static boolean install_tahoma = false;
  final public static boolean delete_tahoma = true;

  /**
   * Both literals are "1", so this is true.
   */
  public static final boolean destroy_with_activity = "1".equals("1");

  final public static boolean install_tuttifrutti = false;
  final public static boolean delete_tuttifrutti  = true;

  final public static boolean delete_old_solib = true;

  public static final boolean sd_full_on_install_is_fatal = false;

  public static boolean IMD_app_mute = true;
  public static boolean def_no_zip_if_city_available = false;

  /**
   * Name of the muting device, read from [sound] in sys.txt
   **/
  public static String android_muting_device_name = "android";

  /**
   * Numeric muting-device codes; def_android_muting_device selects the audio-focus code.
   */
  public static final int ANDROID_MUTING_DEVICE_EMPTY = 0;
  public static final int ANDROID_MUTING_DEVICE_ANDROID = 1;
  public static final int ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2;

  public static final int audio_mode = 0;

  public static final boolean def_bipbip_during_call = true;

  public static final int def_bipbip_timeout = 1400;

  public static final int def_SOUND_TIMEOUT = 1500;

  /**
   * The default muting device (if it is supported)
   **/
  public static final int def_android_muting_device = ANDROID_MUTING_DEVICE_AUDIOFOCUS;

  /**
   * The default setting for enabling backgroundNavigation
   **/
  public static boolean def_background_navigation = false;
  /**
   * The default setting for interfaceFont
   **/
  public static final boolean def_interface_vfont_enabled = false;

  public static final boolean def_oldViewContactMethod = false;

  public static final int def_on_low_memory = 12000000;

  public static final int def_cache_size = 20000000;

  public static final boolean def_show_background_notification = true;

  public static final boolean def_disable_volume_changed_action = false;

  public static final boolean def_sensors_on = false;

  /**
   * The default setting of networking status notification in status bar
   */
  public static boolean def_notify_network_status = true;

  /**
   * Flag to enable 'last known location' - if 'GPS lost' timeouts
   **/
  public static final boolean def_use_last_known_position = false;
   
  /**
   * Hardcoded licence locking target
   **/
	public static final String licence_lock_hardcoded_to = "android_id";
  
  /**
   * Default imei/deviceid
   **/
  public static final String def_imei = null;

  public static String def_locked_to = null;

  /**
   * Assumes that main menu has a physical home button
   **/
  public static final boolean def_has_physical_home_button = true;

  /**
   * installtimeout
   **/
  public static final int install_timeout = 60000;

  /**
   * timeout for starting the engine
   **/
  public static final int def_startengine_timeout = 120000;

  /**
   * timeout for media scanning
   **/
  public static final int def_mediascanning_timeout = 20000;

  /**
   * how long to wait for the sdcard on boot
   **/
  public static final int def_wait_for_sdcard_on_boot = 30000;

  public static final int def_wait_for_gdbserver = 60000;

  /**
   * default locations
   **/
  public static double default_latitude = Double.NaN;
  public static double default_longitude = Double.NaN;

  /**
   * enable gps network & nmea Locations
   **/
  public static boolean location_gps = true;
  public static boolean location_net = true;
  public static boolean location_log = false;
  public static boolean location_nmea = false;

  public static boolean accuracy_workaround = false;

  public static final String def_location_log_filename = "LocationManager";

  public static final boolean def_location_log_repeat = true;

  /**
   * "0" never equals "1", so start on boot defaults to false.
   */
  public static final boolean def_start_on_boot = "0".equals("1");

  public static final boolean def_start_on_insert_sdcard = true;

  public static boolean def_wait_for_closing_igo = false;

  public static boolean def_wait_for_engine_shutdown = true;

  public static boolean def_recheck_igo_folder_after_restart = false;

  /**
   * Start the engine service in foreground
   **/
  public static boolean start_service_foreground = false;

  public static final boolean def_tablet = false;

  public static String logcat_file = null;
  public static String logcat_file_trigger = null;
  public static String logcat_tag = "cyvotor";
  /**
   * debug is false, so this starts at 3; UpdateCache replaces it with [android] logcat_level when
   * that key is set.
   */
  public static int logcat_level = (debug ? 5 : 3);
  public static int logcat_oslevel = 5;
  public static boolean logcat_date = true;
  public static boolean logcat_thread = false;
  /**
   * Separator written after the log tag. UpdateCache sets it to " (<pid>): " when [android]
   * logcat_pid is true and back to ": " otherwise.
   */
  public static String logcat_pid = ": ";

  public static int logcat_file_delay = 0;
  /**
   * Held in bytes. UpdateCache reads the kilobyte key logcat_max_file_size_in_kilobytes and
   * multiplies it by 1024.
   */
  public static int logcat_max_file_size = 0;
  public static int logcat_max_file_count= 0;
	
	public static boolean fullscreen = false;

  public static int memorywatcher_timeout_foreground = 30000;
  public static long memorywatcher_timeout_background = -1;

  public static int update_denied_timeout_foreground = 5000;

  /**
   * Evaluates to 600000.
   */
  public static int background_shutdown_timeout = 10 * 60* 1000;
  public static int background_shutdown_distance = 100;

  public static int log_fps = 0;

  // Query the deviceID
  public static final int def_getdeviceid_trycount = 5;
  public static final String def_factory_reset = null;

  // Workaround for matrix.invert() on some phones
  public static final int MOUSE_MATRIX_HACK_NONE = 0;
  public static final int MOUSE_MATRIX_HACK_INVERT = 3;

  public static final int CANVAS_MATRIX_HACK_NONE = 0;
  public static final int CANVAS_MATRIX_HACK_NULL = 1;
  public static final int CANVAS_MATRIX_HACK_IDENTITY = 2;
  public static final int CANVAS_MATRIX_HACK_INVERT = 3;
  public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
  public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;

  /**
   * These fields hold one of the CANVAS_/MOUSE_MATRIX_HACK_* codes; UpdateCache maps textual names
   * from [android] onto them.
   */
  public static int canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
  public static int mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;

  /**
   * Starts as AudioManager.STREAM_MUSIC; [android] navigation_audio_stream replaces it with a raw
   * integer stream type.
   */
  public static int navigation_audio_stream = AudioManager.STREAM_MUSIC;
  public static boolean upside_down_bug = false;
  public static boolean fourway_orientable_device = false;
  public static int dragprocesstime = 20;
  /**
   * def_tablet is false, so this starts at 4000.
   */
  public static int orientationchange_timeout = def_tablet ? 0 : 4000;
  public static int def_paint_data_unavailable_timeout = 10;

  public static String ux_plugin_folder = "ux";

  public static boolean def_callSystemExit = false;
  public static String def_customMissingContentMessage = "";

  public static boolean check_for_dead_links = false ;

  /**
   * Zero unless [gps] network_jelre_fanyalodunk_timeout sets it; UpdateCache logs the value it
   * ends up with.
   */
  public static int network_jelre_fanyalodunk_timeout = 0;

  public static int gps_lost_timeout = 30000;

  public static boolean lock_to_external_sd = false;

  public static boolean check_gps_timestamp = true;

  public static int horizontal_accuracy_treshold = 100;

  /**
   * true when all location sources are off and a default location is configured
   */
  public static boolean useDefaultLocation() {
        // Location log is not considered. Example: gps, net and nmea all false with latitude 47.5
        // and longitude 19.0 gives true; if either coordinate is still NaN, the result is false.
        return !location_gps && !location_net && !location_nmea &&
              !Double.isNaN(default_latitude) && !Double.isNaN(default_longitude);
    }

  public static boolean check_folders_after_rebuild = false;

  public static final String def_linked_root_list = null;

  // standard path for data files
  public static String dataFolderName = packageName;
  public static final String link_to_sdcard_igo_dir = "android_linked_root";
  private static final String sysTxtName = "sys.txt";
  public static final boolean sdcard_on_notification_bar = false;
  public static boolean create_sdcard_dir = true;

  // intent muting device settings
  public static String IMD_component = "";
  public static String IMD_category = "";
  public static String IMD_start_action = "";
  public static String IMD_stop_action = "";
  public static String IMD_exit_action = "";

  // SSL settings
  public static boolean android_ssl_pinning = false;
  /**
   * Filled by UpdateCache from [android.ssl] trusted_cert.size and the trusted_cert[i] entries.
   */
  public static String[] android_ssl_trusted_certs = null;
  public static String android_ssl_client_cert = null;
  public static String android_ssl_client_key = null;
  public static String android_ssl_client_password = null;

  // proxy rules
  public static Pattern[] android_proxy_patterns = null;
  /**
   * Parallel arrays: pattern i pairs with server i, and both are sized by [android.proxy]
   * rule.size.
   */
  public static String[] android_proxy_servers = null;

  /**
   * A flag to control whether app layer requests night mode on Android with appNewNightMode calls to inform the navigation layer
   */
  public static boolean androidNightModeChangeOnIntent = false;
  /**
   * A flag to control (if using Android midle layer) whether we have an external night mode manager around the navigation layer
   */
  public static boolean useExternalNightModeManager = false;

  // Start path layout for iGO engine
  public static String serverStartDir = serverFolder;

  // setup per instance, not compile in
  public static String sdcardRoot;
  /**
   * Set by setDefaultSdcardDir and then overridden by [folders] linked_root and sdcardpath in
   * UpdateCache; secondaryRootDir follows sdcardDir unless [folders] secondary_root is given.
   */
  public static String sdcardDir;
  public static String secondaryRootDir; //some folders could set a hardcoded root dir.

  public static final boolean def_speakerphone_on = false;

  public static final boolean def_bt_sco_on = false;
  public static final int def_bt_route = 16;

  /**
    * Old method to route audio to BT
    **/
  public static final boolean def_setup_audio_path = false;

  /**
   * Becomes true in initialize once sdcardDir is non-null after the storage sys.txt has been read.
   */
  private static boolean log_file_path_is_setup = false;

  /**
   * Shared store for every parsed setting, created by the first loadConfig call that takes a
   * BufferedReader. The declaration must stay above the static block: a null initializer placed
   * after it would run later and discard what loadConfigFromApk loaded.
   */
  private static LayeredConfig mLayeredConfig = null;

  /**
   * static init: default sdcard dirs, then sys.txt from the apk
   **/
  static
  {
    // Only loads the bundled sys.txt into mLayeredConfig. UpdateCache is not called here, so the
    // public fields keep their declared defaults until reload(int) runs.
    DebugLogger.D5(logname, "static ctor");
    setDefaultSdcardDir();
    loadConfigFromApk();
  }

 public static boolean isLogFilePathSetup() {
   return log_file_path_is_setup;
  }

   /**
    * Returns a reader over the aliases entry inside data.zip, or null when data.zip cannot be
    * extracted or opened or lacks the entry; errors are logged, not thrown. With fromApk the
    * data_zip asset is first written to serverFolder; otherwise the copy under sdcardDir is used.
    */
   private static BufferedReader getAliasesIni(boolean fromApk) {
     InputStream xis = null;
     ZipFile zipFile = null;
     BufferedReader bufferedReader = null;

     String dataZipCopy = (fromApk ? serverFolder : Config.sdcardDir) + "data.zip";
     if (fromApk) {
       // extract data.zip into the app's private folder
       try {
         // Any IOException while writing the copy abandons the lookup and returns null.
         StreamUtility.unsplitAsset(Application.anApplication.getResources(), "data_zip", dataZipCopy);
       } catch (IOException e) {
         return bufferedReader;
       }
     }


     // now we can load zip data.zip
     if (new File(dataZipCopy).exists()) {
       try {
         zipFile = new ZipFile(dataZipCopy);
       } catch (Exception e) {
         DebugLogger.D1(logname, "failed to load data.zip: ", e);
       }

       // zipFile is still null when the open failed; that case was already logged, and the method
       // returns null.
       if (zipFile != null) {
         Exception streamException = null;
         try {
           ZipEntry zipEntry = zipFile.getEntry("config/devices/" + aliases_ini);
           if (zipEntry == null) {
             DebugLogger.D3(logname, "getAliasesIni(): " + aliases_ini + " not found");
           } else {
             // The entry is copied fully into memory, so the returned reader keeps working after
             // the finally block closes the zip stream and the zip file.
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             byte[] buf = new byte[1024];
             xis = zipFile.getInputStream(zipEntry);
             BufferedInputStream datain = new BufferedInputStream(xis);

             // The detected name becomes the reader's charset. If the runtime does not support it,
             // InputStreamReader throws, the catch below turns that into an IOException and null
             // is returned.
             String encoding = EncodingDetector.detect(datain);
             DebugLogger.D3(logname, "getAliasesIni(): " + aliases_ini +
                " detected encoding:" + encoding);

             int len;
             while ((len = datain.read(buf)) != -1) {
               outputStream.write(buf, 0, len);
             }

             byte[] content = outputStream.toByteArray();
             InputStream is = new ByteArrayInputStream(content);

             bufferedReader = new BufferedReader(new InputStreamReader(is, encoding));
           }

         } catch (Exception e) {
           // Wraps any failure, runtime exceptions included, so that one log line reports it.
           streamException = new IOException(e.getLocalizedMessage());
         } finally {
           try {
             if (xis != null) {
               xis.close();
             }
             if (zipFile != null) {
               zipFile.close();
             }
           } catch (IOException e) {
             // a close failure is only reported when no reader was produced
             if (streamException == null && bufferedReader == null) {
               streamException = e;
             }
           }
         }

         if (streamException != null) {
           DebugLogger.D1(logname, "getAliasesIni(): ", streamException);
         }
       }
     }
     return bufferedReader;
   }

   // TODO: code duplication ...
   private static void loadAliasesIni(boolean fromApk) {
     // Adds the aliases at priority 1090, the value reload also gives device.ini, labelled as
     // inside the apk or as config.zip under sdcardDir. A load failure is swallowed so the device
     // lookup can go on without aliases.
     BufferedReader aliasesIni = null;
     try {
       aliasesIni = getAliasesIni(fromApk);
       if (aliasesIni != null) {
         loadConfig((fromApk ? "iGO.apk#" : (Config.sdcardDir + "config.zip#")) + aliases_ini, aliasesIni, 1000 + 90);
       }
     } catch (IOException e) {
     } finally {
       try {
         if (aliasesIni != null) {
           aliasesIni.close();
         }
       } catch (IOException e) {
         DebugLogger.D1(logname, "", e);
       }
     }
   }

  /**
   * An empty name returns null without touching the zip; otherwise a name such as moz looks for
   * config/devices/moz.ini.
   */
  private static ZipEntry checkDeviceIni(ZipFile zipFile, String device) {
    ZipEntry zipEntry = null;
    DebugLogger.D3(logname, "trying to use device config by " + device + ".ini");
    if (device.length() > 0) {
      zipEntry = zipFile.getEntry("config/devices/" + device + ".ini");
      if (zipEntry != null)
        DebugLogger.D3(logname, "using device config by : " + device);
    }
    return zipEntry;
  }

  /**
   * Chooses a device ini from data.zip and returns a reader over it, or null. The candidates, in
   * order, are the configured or Build.DEVICE name, its alias, then Build.MODEL and its alias if
   * that fallback is enabled, and finally default_android. The getString and getBool lookups need
   * mLayeredConfig to exist already.
   */
  private static BufferedReader getDeviceConfig(boolean fromApk) {
    InputStream xis = null;
    ZipFile zipFile = null;
    BufferedReader bufferedReader = null;

    // Same source choice as getAliasesIni: the freshly extracted apk asset in serverFolder, or the
    // data.zip already under sdcardDir.
    String dataZipCopy = (fromApk ? serverFolder : Config.sdcardDir) + "data.zip";

    if (fromApk) {
      // 1. extract data.zip into the app's private folder
      try {
        StreamUtility.unsplitAsset(Application.anApplication.getResources(), "data_zip", dataZipCopy);
      } catch (IOException e) {
        return bufferedReader;
      }
    }

    // now we can load zip data.zip
    if (new File(dataZipCopy).exists()) {
      try {
        zipFile = new ZipFile(dataZipCopy);
      } catch (Exception e) {
        DebugLogger.D1(logname, "failed to load data.zip: ", e);
      }
      if (zipFile != null) {
        Exception streamException = null;
        try {

          // When [device] type is set, it replaces Build.DEVICE as the ini name.
          ZipEntry zipEntry = checkDeviceIni(zipFile,
            Config.getString("device", "type", Build.DEVICE));

          if (zipEntry == null) {
            // Load alias
            loadAliasesIni(fromApk);
            // Aliases are keyed by the lowercased Build.DEVICE, matching loadConfig, which
            // lowercases keys. A line foo = bar under [aliases] therefore maps a device reporting
            // Foo to config/devices/bar.ini.
            String realDevice = Config.getString("aliases", Build.DEVICE.toLowerCase(), "");
            DebugLogger.D3(logname, "aliases loaded, Build.DEVICE:" + Build.DEVICE +
              " device:" + realDevice);
            if (realDevice.length() > 0)
              zipEntry = checkDeviceIni(zipFile, realDevice);
          }

          if (zipEntry == null) {
            // Build.MODEL is tried only when [device] devtype_fallback_to_model is true. A
            // configured [device] type still overrides it, and the result is mapped through the
            // aliases already loaded.
            if (Config.getBool("device", "devtype_fallback_to_model", false)) {
              // try now Build.MODEL
              zipEntry = checkDeviceIni(zipFile,
                Config.getString("device", "type", Build.MODEL));

              DebugLogger.D3(logname, "devtype_fallback_to_model enabled, Build.MODEL:" + Build.MODEL);

              if (zipEntry == null) {
                String realDevice = Config.getString("aliases", Build.MODEL.toLowerCase(), "");
                if (realDevice.length() > 0)
                  zipEntry = checkDeviceIni(zipFile, realDevice);
              }
            }
          }

          if (zipEntry == null) {
            // Last resort: if default_android.ini is missing too, the method returns null.
            zipEntry = checkDeviceIni(zipFile, "default_android");
          }

          if (zipEntry == null) {
            DebugLogger.D3(logname, "getDeviceConfig(): device config not found");
          } else {
            // Copied into memory for the same reason as in getAliasesIni: the zip is closed in
            // finally while the caller still reads.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            xis = zipFile.getInputStream(zipEntry);
            BufferedInputStream datain = new BufferedInputStream(xis);

            String encoding = EncodingDetector.detect(datain);
            DebugLogger.D3(logname, "getDeviceConfig(): device ini detected encoding:" + encoding);

            int len;
            while ((len = datain.read(buf)) != -1) {
              outputStream.write(buf, 0, len);
            }

            byte[] content = outputStream.toByteArray();
            InputStream is = new ByteArrayInputStream(content);

            bufferedReader = new BufferedReader(new InputStreamReader(is, encoding));
          }

        } catch (Exception e) {
          streamException = new IOException(e.getLocalizedMessage());
        } finally {
          try {
            if (xis != null) {
              xis.close();
            }
            if (zipFile != null) {
              zipFile.close();
            }
          } catch (IOException e) {
            // a close failure is only reported when no reader was produced
            if (streamException == null && bufferedReader == null) {
              streamException = e;
            }
          }
        }

        if (streamException != null) {
          DebugLogger.D1(logname, "getDeviceConfig(): ", streamException);
        }
      }
    }
    return bufferedReader;
  }

  /**
   * Reasons passed to reload(int)
   **/
  public static final int RELOAD_AT_INIT = 0;
  /**
   * Apart from RELOAD_AT_INIT, which also selects bundled-config loading and directory creation,
   * these values only change the log message in reload(int).
   */
  public static final int RELOAD_AT_REINIT = 1;
  public static final int RELOAD_AT_BOOT_RECEIVE = 2;
  public static final int RELOAD_BEFORE_SD_READY = 3;
  public static final int RELOAD_ON_MEDIA_CHANGE = 4;
  public static final int RELOAD_AFTER_REBUILD_DATA = 5;
  public static final int RELOAD_BEFORE_MEDIA_SCANNING = 6;
  public static final int RELOAD_AFTER_MEDIA_SCANNING = 7;

  /**
   * Re-reads sys.txt from storage into mLayeredConfig but does not call UpdateCache, so the public
   * fields keep their values until a later reload(int).
   */
  public static synchronized void reload() {
    loadConfigFromSd();
  }

  /**
   * Inspects up to 32 leading bytes and returns the charset named by a recognised byte order mark,
   * or defaultCharset. It leaves the stream positioned just after the mark, so the stream must
   * support mark and reset, as BufferedInputStream does.
   */
  public static String detectCharsetFromBOM(BufferedInputStream inputStream, String defaultCharset, boolean deepcheck) throws IOException {
    inputStream.mark(32);
    byte[] bom = new byte[32];

    // read may return fewer than 32 bytes, or -1 at end of stream; the bytesRead checks below keep
    // short inputs from matching longer marks.
    int bytesRead = inputStream.read(bom, 0, bom.length);

    int bomLength = 0;
    String charset = defaultCharset;
    // Fewer than two bytes, including an empty file where bytesRead is -1, keeps the default.
    if (bytesRead < 2) {
      // file could be empty
    } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
      charset = "UTF-16BE";
      bomLength = 2;
    } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && !(bytesRead >= 4 && bom[2] == 0 && bom[3] == 0)) {
      // FF FE followed by 00 00 is left for the UTF-32LE branch, while FF FE 41 00 is taken as
      // UTF-16LE here.
      charset = "UTF-16LE";
      bomLength = 2;
    } else if (bytesRead < 3) {
      // too short for a longer BOM, use the default
    } else if (bom[0] == (byte) 0xef && bom[1] == (byte) 0xbb && bom[2] == (byte) 0xbf) {
      // Standard UTF-8 BOM
      charset = "UTF-8";
      // For a stream that starts EF BB BF 5B, the three mark bytes are skipped after the reset
      // below, so the reader starts at '['.
      bomLength = 3;
    } else if (bom[0] == (byte) 0xfb && bom[1] == (byte) 0xee && bom[2] == (byte) 0x28) {
      // Standard BOCU-1 BOM
      charset = "BOCU-1";
      bomLength = 3;
    } else if (bom[0] == (byte) 0x0e && bom[1] == (byte) 0xfe && bom[2] == (byte) 0xff) {
      // Standard SCSU BOM
      charset = "SCSU";
      bomLength = 3;
    } else if (bytesRead < 4) {
      // too short for a longer BOM, use the default
    } else if (bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xfe && bom[3] == (byte) 0xff) {
      charset = "UTF-32BE";
      bomLength = 4;
    } else if (bom[0] == (byte) 0xff && bom[1] == (byte) 0xfe && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
      charset = "UTF-32LE";
      bomLength = 4;
    } else if (bom[0] == (byte) 0x84 && bom[1] == (byte) 0x31 && bom[2] == (byte) 0x95 && bom[3] == (byte) 0x33) {
      charset = "GB18030";
      bomLength = 4;
    } else if (bom[0] == (byte) 0x2b && bom[1] == (byte) 0x2f && bom[2] == (byte) 0x76 && bom[3] == (byte) 0x38) {
      // For 2B 2F 76 38, a following 2D is counted as part of the mark, which gives a five-byte
      // skip.
      bomLength = 4;
      if (bytesRead >= 5 && bom[4] == (byte) 0x2d) {
        ++bomLength;
      }
      charset = "UTF-7";
    } else if (bom[0] == (byte) 0x2b && bom[1] == (byte) 0x2f && bom[2] == (byte) 0x76 && bom[3] == (byte) 0x39) {
      charset = "UTF-7";
      bomLength = 4;
    } else if (bom[0] == (byte) 0x2b && bom[1] == (byte) 0x2f && bom[2] == (byte) 0x76 && bom[3] == (byte) 0x2b) {
      charset = "UTF-7";
      bomLength = 4;
    } else if (bom[0] == (byte) 0x2b && bom[1] == (byte) 0x2f && bom[2] == (byte) 0x76 && bom[3] == (byte) 0x2f) {
      charset = "UTF-7";
      bomLength = 4;
    } else {
      // no known BOM, use the default
    }

    // Names such as BOCU-1, SCSU or UTF-7 may be absent from the runtime; the default is then
    // returned and no bytes are skipped.
    if (Charset.isSupported(charset) == false) {
      charset = defaultCharset;
      bomLength = 0;
    }

    // With deepcheck and no mark found, each available charset encodes U+FEFF, and the first whose
    // bytes equal the start of the buffer wins. loadConfig passes false, so this loop never runs
    // for config files.
    if(deepcheck && bomLength == 0){
      java.util.Set<String> charsets = Charset.availableCharsets().keySet();

      int length = 0;
      ByteBuffer encodedBom = null;
      ByteBuffer bom2 = null;
      // look for a charset whose encoded BOM matches the start of the stream
      for(String acharset : charsets){
         encodedBom = Charset.forName(acharset).encode("\uFEFF");
         length = encodedBom.remaining();
         bom2 = ByteBuffer.wrap(bom, 0, length);
         if(encodedBom.compareTo(bom2) == 0){
          bomLength = length;
          charset = acharset;
          break;
        }
      }
    }

    // character set detection should not advance the stream, only bom should do, reset needed at any code path
    inputStream.reset();

    // Reading bomLength bytes after the reset consumes exactly the mark, and nothing more.
    if (bomLength > 0) {
      // skip bom
      inputStream.read(bom, 0, bomLength);
    }

    return charset;
  }

  /**
   * File overload. A missing file raises FileNotFoundException, which loadConfigFromSd treats as a
   * signal to try its next directory.
   */
  static private void loadConfig(String resourcename, int priority) throws IOException {
    File fl = new File(resourcename);
    if (fl.exists()) {
      loadConfig(resourcename, new FileInputStream(fl), priority);
    } else {
      throw new FileNotFoundException("Missing " + resourcename);
    }
  }

  /**
   * Stream overload. It detects the charset with UTF-8 as the default, and closes the reader, and
   * with it the stream, once parsing ends, even on failure.
   */
  static private void loadConfig(String resourcename, InputStream is, int priority) throws IOException {
    BufferedReader reader = null;
    BufferedInputStream xis = new BufferedInputStream(is);

    String encoding = detectCharsetFromBOM(xis, "UTF-8", false);

    DebugLogger.D5(logname, "Loading config; filename='" + resourcename + ", charset='" + encoding + "'");

    try {
      reader = new BufferedReader(new InputStreamReader(xis, encoding), 10000);
      loadConfig(resourcename, reader, priority);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          // ignore close failure
        }
      }
    }
  }

  /**
   * Parses INI text line by line. The latest section header applies to all following keys, and
   * keys seen before any header are stored with a null section.
   */
  static private void loadConfig(String resourcename, BufferedReader in, int priority) throws IOException {
    String groupName = null;
    int lineNumber = 0;

    String line;

    // Blank lines, and lines whose first non-blank character is ';', count as comments.
    final Pattern isComment = Pattern.compile("^\\s*(?:;.*)?$");
    // The value may be wrapped in double quotes, which are stripped, so type = "moz" gives moz. A
    // value with a quote inside its text, such as x"y, fails to match and is logged as a bad line.
    final Pattern isKeyValuePair = Pattern.compile("^\\s*([^=]*)\\s*=\\s*\"?([^\"]*)\"?\\s*$");
    // [ Android ] gives section android, because inner spaces are trimmed and the name is
    // lowercased.
    final Pattern isSection = Pattern.compile("^\\s*\\[\\s*(.*?)\\s*\\]\\s*$");
    Matcher matcher;

    if (mLayeredConfig == null) {
      mLayeredConfig = new LayeredConfig();
    }

    while (null != (line = in.readLine())) {

      lineNumber++;

      // skip comments
      matcher = isComment.matcher(line);
      // Tested first, so a line such as ; [gps] stays a comment.
      if (matcher.matches()) {
        continue;
      }

      // section header
      matcher = isSection.matcher(line);
      // Tested before the key/value pattern, so a line such as [a=b] becomes a section named a=b.
      if (matcher.matches()) {
        groupName = matcher.group(1).toLowerCase();
        continue;
      }

      // load one line
      matcher = isKeyValuePair.matcher(line);
      if (matcher.matches()) {
        // Keys are lowercased and values keep their case; the resource name goes with each entry
        // as its source.
        String key = matcher.group(1).toLowerCase();
        String value = matcher.group(2);
        mLayeredConfig.add(priority, groupName, key, value, resourcename);
        continue;
      }
      // Lines that match no pattern are logged with their 1-based line number and then skipped.
      DebugLogger.D2(logname, "bad line: " + resourcename + ":" + lineNumber + ": " + line);
    }
  }

  /**
   * update cache of param
   *
   **/
  private static void UpdateCache() {
    // Does nothing until some config has been parsed. Most lookups pass the field's current value
    // as the default, so a key absent from every layer leaves that field unchanged across reloads.
    if (mLayeredConfig == null) return;

    location_gps = getBool("gps", "location_gps", location_gps);
    location_net = getBool("gps", "location_net", location_net);
    location_log = getBool("gps", "location_log", location_log);
    default_latitude = getDouble("gps", "default_latitude", default_latitude);
    default_longitude = getDouble("gps", "default_longitude", default_longitude);
    location_nmea = getBool("gps", "location_nmea", location_nmea);

    accuracy_workaround = getBool("gps", "accuracy_workaround", accuracy_workaround);
    // Turning on accuracy_workaround forces location_nmea on, whatever [gps] location_nmea says.
    if (accuracy_workaround) {
      location_nmea = true;
      DebugLogger.D3(logname, "Android accuracy_workaround enabled");
    } else {
      DebugLogger.D5(logname, "Android accuracy_workaround disabled");
    }

    network_jelre_fanyalodunk_timeout = getInt("gps", "network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout);
    DebugLogger.D5(logname, String.format("network_jelre_fanyalodunk_timeout = %d", network_jelre_fanyalodunk_timeout));

    check_gps_timestamp = getBool("gps", "check_gps_timestamp", check_gps_timestamp);

    log_fps = getInt("debug", "log_fps", log_fps);
    logcat_file = getString("android", "logcat_file", logcat_file);
    logcat_file_trigger = getString("android", "logcat_file_trigger", logcat_file_trigger);
    logcat_tag = getString("android", "logcat_tag", logcat_tag);
    lock_to_external_sd = getBool("android", "lock_to_external_sd", lock_to_external_sd);
    logcat_level = getInt("android", "logcat_level", logcat_level);
    logcat_oslevel = getInt("android", "logcat_oslevel", logcat_oslevel);
    logcat_date = getBool("android", "logcat_date", logcat_date);
    logcat_thread = getBool("android", "logcat_thread", logcat_thread);
    // The default is false, not the current setting, so every call rebuilds the separator from the
    // config alone.
    logcat_pid = (getBool("android", "logcat_pid", false) ? " (" + android.os.Process.myPid() + "): " : ": ");
    logcat_file_delay = getInt("android", "logcat_file_delay", logcat_file_delay);
    // Example: logcat_max_file_size_in_kilobytes = 512 gives 524288 bytes. When the key is absent,
    // the current byte value is divided by 1024 and multiplied back, so 0 stays 0. The product is
    // an int, so kilobyte values above 2097151 wrap around.
    logcat_max_file_size = getInt("android", "logcat_max_file_size_in_kilobytes", logcat_max_file_size / 1024 ) * 1024;
    logcat_max_file_count= getInt("android", "logcat_max_file_count", logcat_max_file_count);
		
    memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", memorywatcher_timeout_foreground);
    memorywatcher_timeout_background = getLong("android", "memorywatcher_timeout_background", memorywatcher_timeout_background);
    background_shutdown_timeout = getInt("android", "background_shutdown_timeout", background_shutdown_timeout);
    background_shutdown_distance = getInt("android", "background_shutdown_distance", background_shutdown_distance);
    // The default is the current code as text, for example "0". A number matches none of the
    // names, so an absent or numeric value leaves canvas_matrix_hack unchanged; only the listed
    // names, in any letter case, change it.
    String hack = getString("android", "canvas_matrix_hack", "" + canvas_matrix_hack);
    if (hack.equalsIgnoreCase("none"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
    else if (hack.equalsIgnoreCase("null"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
    else if (hack.equalsIgnoreCase("identity"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
    else if (hack.equalsIgnoreCase("invert"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
    else if (hack.equalsIgnoreCase("invert-negoffset"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
    else if (hack.equalsIgnoreCase("invert-zerooffset"))
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;

      

    // Same scheme with only none and invert; any other name, such as invert-negoffset, leaves the
    // value as it was.
    hack = getString("android", "mouse_matrix_hack", "" + mouse_matrix_hack);
    if (hack.equalsIgnoreCase("none"))
      mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
    else if (hack.equalsIgnoreCase("invert"))
      mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;

    navigation_audio_stream = getInt("android", "navigation_audio_stream", navigation_audio_stream);

    dragprocesstime = getInt("android", "dragprocesstime", dragprocesstime);
    upside_down_bug = getBool("android", "upside_down_bug", upside_down_bug);
    // moz devices default to four-way orientation
    fourway_orientable_device = getBool("android", "fourway_orientable_device",
        getString("device", "type", "").equalsIgnoreCase("moz"));

    orientationchange_timeout = getInt("android", "orientationchange_timeout", orientationchange_timeout);

    fullscreen = getBool("android", "fullscreen", fullscreen);

    update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", update_denied_timeout_foreground);
    getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);

    check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);

    create_sdcard_dir = getBool("android", "create_sdcard_dir", create_sdcard_dir);

    check_folders_after_rebuild = getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);

    play_main_exp_version = getInt("android", "play_main_exp_version", play_main_exp_version);
    play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);

    // Not defaulted to its current value: it is true only when show_background_notification is 2
    // or more, so 1 or an absent key gives false.
    start_service_foreground =  (1 < getInt("android", "show_background_notification", 0));

    // SamSung Galaxy intent broadcast ignorance
    ignore_spoofed_keys = getBool("android", "ignore_spoofed_keys", ignore_spoofed_keys);

    // folder layout
    if (getBool("folders", "use_external_files_dir", false)) {
      // use_external_files_dir takes precedence over data_folder_name and sets the external files
      // path, relative to the storage root.
      dataFolderName = "Android/data/" + packageName + "/files/";
    } else {
      dataFolderName = getString("folders", "data_folder_name", dataFolderName);
    }

    // These override the paths set by setDefaultSdcardDir. secondaryRootDir defaults to the
    // sdcardDir just read, not to its own previous value.
    sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);
    sdcardDir = getString("folders", "linked_root", sdcardDir);
    secondaryRootDir = getString("folders", "secondary_root", sdcardDir);
    ux_plugin_folder = getString("folders", "ux_folder", ux_plugin_folder);
    // mkdirs names one directory, created with its parents if absent. An existing non-directory at
    // that path is only logged, and a failed creation is silent.
    String mkdirs = getString("folders", "mkdirs", "");
    if (mkdirs.length() > 0) {
      java.io.File f = new File(mkdirs);
      if (!f.isDirectory()) {
        if (f.exists())
          DebugLogger.D2(logname, "non-directory:mkdirs=" + mkdirs);
        else if (f.mkdirs())
          DebugLogger.D3(logname, "Directory created: " + mkdirs);
      }
    }


     android_muting_device_name = getString("sound" , "android_muting_device_name", android_muting_device_name);
     IMD_component = getString("intent_muting_device", "component", IMD_component);
     IMD_category = getString("intent_muting_device", "category", IMD_category);
     IMD_start_action = getString("intent_muting_device", "start_action", IMD_start_action);
     IMD_stop_action = getString("intent_muting_device", "stop_action", IMD_stop_action);
     IMD_exit_action = getString("intent_muting_device", "exit_action", IMD_exit_action);
     IMD_app_mute = getBool("intent_muting_device", "app_mute"  , IMD_app_mute);

    generic_synctool_update_media_path_subfolder = getString("update_media", "update_subfolder",
        generic_synctool_update_media_path_subfolder);
    generic_synctool_postpone_mediapath_check = getBool("update_media", "postpone_mediapath_check",
        generic_synctool_postpone_mediapath_check);
    generic_synctool_update_media_zip_extension = getString("update_media", "zip_extension",
        generic_synctool_update_media_zip_extension);
    generic_synctool_use_update_checksum = getBool("update_media", "use_update_checksum",
        generic_synctool_use_update_checksum);

    //Security value reading
    android_ssl_pinning = getBool("android.ssl",
        "pinning_enabled", android_ssl_pinning);
    android_ssl_client_key = getString("android.ssl", "client_key",
        android_ssl_client_key);
    android_ssl_client_password = getString("android.ssl", "client_password",
        android_ssl_client_password);
    android_ssl_client_cert = getString("android.ssl", "client_cert",
        android_ssl_client_cert);
    // A fresh array is allocated whenever the count is positive, and its slots start null, so
    // indices missing from the config stay null. With a count of 0, any earlier array is kept.
    int trustedCerts_count = getInt("android.ssl", "trusted_cert.size", 0);
    if (trustedCerts_count > 0)
    {
      android_ssl_trusted_certs = new String[trustedCerts_count];
      for (int i = 0; i < trustedCerts_count; ++i) {
        android_ssl_trusted_certs[i] = getString("android.ssl", "trusted_cert[" + i + "]", android_ssl_trusted_certs[i]);
      }
    }
    // Proxy rule reading
    int android_proxy_count = getInt("android.proxy", "rule.size", 0);
    if (android_proxy_count > 0)
    {
      android_proxy_patterns = new Pattern[android_proxy_count];
      android_proxy_servers = new String[android_proxy_count];
      for (int i = 0; i < android_proxy_count; ++i){
        // Patterns are case-insensitive, and a missing pattern compiles as the empty regex.
        // Invalid syntax throws PatternSyntaxException, which nothing in this class catches, so it
        // leaves UpdateCache and reload.
        android_proxy_patterns[i] = Pattern.compile(getString("android.proxy", "rule[" + i + "].pattern",""),  Pattern. CASE_INSENSITIVE);
        android_proxy_servers[i] = getString("android.proxy", "rule[" + i + "].server","");
      }
    }
    select_eglconfig_zeroalpha = getBool("rawdisplay", "select_eglconfig_zeroalpha", select_eglconfig_zeroalpha);
  }

  /**
   * Creates sdcardDir with its parents when create_sdcard_dir is on and the path is set. A failure
   * is only logged, so startup continues.
   */
  private static void createSDCardDir() {
    if (create_sdcard_dir) {
      if (sdcardDir != null) {
        File sd = new File(sdcardDir);
        if (!sd.exists()) {
          DebugLogger.D3(logname, "creating sdcardDir: " + sdcardDir);
          if (sd.mkdirs() == false) {
            DebugLogger.D3(logname, "failed to create sdcardDir: " + sdcardDir);
          }
        }
      }
    }
  }

  /**
   * Absolute paths pass through unchanged. Relative ones get serverStartDir as a prefix, which
   * ends in a slash, so "sys.txt" becomes serverFolder + "sys.txt".
   */
  public static String translatePath(String path) {
    if (!path.startsWith("/"))
      path = Config.serverStartDir + path;
    return path;
  }

  /**
   * Builds <external storage>/Android/data/<packageName>/ and its files/ subfolder. UpdateCache
   * may later replace both from the [folders] section.
   */
  private static void setDefaultSdcardDir() {
    sdcardRoot = Environment.getExternalStorageDirectory()+"/Android/data/" + packageName + "/";
    sdcardDir = sdcardRoot + "files/";
    DebugLogger.D5(logname, "setDefaultSdcardDir() isGooglePlay = " + isGooglePlay + "; sdcardRoot:" + sdcardRoot + "; sdcardDir:" + sdcardDir);
  }

  /**
   * Resets the storage paths to their defaults before creating sdcardDir, which discards [folders]
   * paths applied by an earlier UpdateCache until reload(RELOAD_AT_INIT) applies them again. The
   * storage sys.txt is read before reload, so its values are already layered when reload calls
   * UpdateCache.
   */
  public static void initialize() {
    DebugLogger.D5(logname, "initialize");
    setDefaultSdcardDir();
    createSDCardDir();

    // Runs after the default sdcardDir is created and before the storage sys.txt is looked up
    // there.
    RootPathDetector.detect();
    loadConfigFromSd();
    log_file_path_is_setup = (sdcardDir != null);

    reload(Config.RELOAD_AT_INIT);
    DebugLogger.D5(logname, "initialize done");
  }

  /**
   * Load sys.txt from the private folder or from the apk
   */
  private static void loadConfigFromApk() {
    try {

      // Application.sentinelMatch picks the source: on a match the sys.txt copy in serverFolder is
      // read, otherwise the raw resource bundled in the apk. Both enter at priority 10.
      if (Application.sentinelMatch(Application.anApplication.getResources())) {
        loadConfig(serverFolder + sysTxtName, 10);
      } else {
        loadConfig("iGO.apk#" + sysTxtName, Application.anApplication.getResources().openRawResource(R.raw.sys), 10);
      }
    } catch (IOException ex) {
      // The failure is only logged. If parsing never started, mLayeredConfig may still be null
      // afterwards.
      DebugLogger.D2(logname, "Exception when loading " + sysTxtName, ex);
    }
  }

  /**
   * Tries sdcardDir, then secondaryRootDir, and stops after the first sys.txt that loads.
   */
  private static void loadConfigFromSd(){
    if (load_systxt_from_sd) {
      for (String dir : new String[] { sdcardDir, secondaryRootDir }) // fall back to the secondary root
      {
        // A null directory becomes "", so the lookup falls back to a bare sys.txt relative to the
        // process working directory.
        if (dir == null) dir = "";

        String filename = dir + sysTxtName;

        // The separator is added only when missing, so both /mnt/x and /mnt/x/ give
        // /mnt/x/sys.txt.
        if (dir.length() > 0 && dir.charAt(dir.length() - 1) != '/' ) filename = dir + '/' + sysTxtName;

        try {
          loadConfig(filename, 10);
          // Both catch branches move on to the next directory; only a successful load ends the
          // loop.
          break;
        } catch (FileNotFoundException ex) {
          DebugLogger.D3(logname, "No additional config file is present at " + filename);
        } catch (IOException ex) {
          DebugLogger.D2(logname, "Exception when loading " + filename, ex);
        }
      }
    }
  }

  /**
   * Layers all config sources and publishes them into the fields. It is synchronized on the class,
   * as reload() is, so two reloads never interleave their layering. The switch only chooses a log
   * message; reason matters later only for RELOAD_AT_INIT.
   */
  public static synchronized void reload(int reason) {
    switch (reason) {
      case Config.RELOAD_AT_INIT:
        DebugLogger.D3(logname, "reloading configs AT_INIT");
        break;
      case Config.RELOAD_AT_REINIT:
        DebugLogger.D3(logname, "reloading configs AT_REINIT");
        break;
      case Config.RELOAD_AT_BOOT_RECEIVE:
        DebugLogger.D3(logname, "reloading configs AT_BOOT_RECEIVE");
        break;
      case Config.RELOAD_BEFORE_SD_READY:
        DebugLogger.D3(logname, "reloading configs BEFORE_SD_READY");
        break;
      case Config.RELOAD_AFTER_MEDIA_SCANNING:
        DebugLogger.D3(logname, "reloading configs AFTER_MEDIA_SCANNING");
        break;
      case Config.RELOAD_AFTER_REBUILD_DATA:
        DebugLogger.D3(logname, "reloading configs AFTER_REBUILD_DATA");
        break;
      case Config.RELOAD_BEFORE_MEDIA_SCANNING:
        DebugLogger.D3(logname, "reloading configs BEFORE_MEDIA_SCANNING");
        break;
      case Config.RELOAD_ON_MEDIA_CHANGE:
        DebugLogger.D3(logname, "reloading configs ON_MEDIA_CHANGE");
        break;
      default:
        DebugLogger.D3(logname, "reloading configs DON'T KNOW WHY");
    }


    BufferedReader deviceCfgFile = null;
    BufferedReader appCfgFile = null;

    try {
      // Only at init are the bundled sys.txt and the apk's device ini layered. Here the raw
      // resource is read with the platform default charset, while loadConfigFromApk detects a BOM.
      if (reason == Config.RELOAD_AT_INIT) {
        // built-in sys.txt and device.ini from the apk
        appCfgFile = new BufferedReader(
          new InputStreamReader(Application.anApplication.getResources().openRawResource(R.raw.sys)), 10000);
        loadConfig("iGO.apk#" + sysTxtName, appCfgFile, 10);

        deviceCfgFile = getDeviceConfig(true);
        if (deviceCfgFile != null) {
          // Device ini entries use priority 1090, against 10 for the sys.txt files; how the two
          // are ranked is decided inside LayeredConfig.
          loadConfig("iGO.apk#device.ini", deviceCfgFile, 1000 + 90);
        }
      }

      // Applying the layers loaded so far lets the [folders] keys set sdcardDir before the
      // directory is created and the storage files are looked up.
      UpdateCache();

      if (reason == Config.RELOAD_AT_INIT) {
        createSDCardDir();
      }

      RootPathDetector.detect();

      // The storage data.zip is used only when no device ini came from the apk. At init that means
      // the apk lookup returned null; for every other reason the apk step is skipped, so the
      // storage copy is always consulted.
      if (sd_config_allowed) {
        if (deviceCfgFile == null) {
          deviceCfgFile = getDeviceConfig(false);
          if (deviceCfgFile != null) {
            loadConfig(sdcardDir + "config.zip#device.ini", deviceCfgFile, 1000 + 90);
          }
        }
      }
      // The private-folder sys.txt is layered only on a sentinel match, and a failure there is
      // logged without stopping the storage load that follows.
      if (Application.sentinelMatch(Application.anApplication.getResources())) {
        try {
          loadConfig(serverFolder + sysTxtName, 10);
        } catch (IOException ex) {
          DebugLogger.D2(logname, "Exception when loading " + serverFolder + sysTxtName, ex);
        }
      }
      loadConfigFromSd();
    } catch (IOException ex) {
      DebugLogger.D2(logname, "Exception when loading configs", ex);
    } finally {
      if (deviceCfgFile != null) {
        try {
          deviceCfgFile.close();
        } catch (IOException ex) {
         DebugLogger.D1(logname, "", ex);
        }
      }
      if (appCfgFile != null) {
        try {
          appCfgFile.close();
        } catch (IOException ex) {
          DebugLogger.D1(logname, "", ex);
        }
      }
    }
    // This second pass publishes values from the storage and private-folder files into the fields.
    UpdateCache();
  }

  /**
   * Picks the EGL library from egl.cfg. The first line with display 0 and implementation 1
   * supplies a tag, which is put into each egl_variants pattern in turn, and the first file that
   * exists is returned.
   */
  public static String find_libEGL() {
    String result = null;
    try {
      Pattern cfgLine = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");

      for(String line : StreamUtility.readFile(egl_cfg).split("(?s)\\n")) {
        Matcher m = cfgLine.matcher(line);
        if ( ! m.matches() ) {
          DebugLogger.D5(logname, "find_libEGL: comment line:     " + line);
          continue;
        }
        int display        = Integer.parseInt(m.group(1));
        int implementation = Integer.parseInt(m.group(2));
        String device_code = m.group(3);
        // Lines with other display and implementation values are logged and skipped. If a matching
        // line yields no existing file, later matching lines are still tried.
        if ( display == 0 && implementation == 1
           ){
          for (String f : egl_variants) {
            File ff = new File(String.format(f, device_code));
            result = ff.getAbsolutePath();
            if ( ff.exists() ) {
              DebugLogger.D5(logname, "find_libEGL: using line:        " + line);
              DebugLogger.D4(logname, "find_libEGL: using lib: " + result);
              return result;
            }
            DebugLogger.D5(logname, "find_libEGL: not found: " + result);
          }
        }
        else {
          DebugLogger.D5(logname, "find_libEGL: non-matching line: " + line);
        }
      }
      // With no usable line or file, the bare library name is used.
      result = "libEGL.so"; // still better then nothing ...
    } catch(java.io.IOException e) {
      DebugLogger.D2(logname, "find_libEGL:egl.cfg not found", e);
      // If egl.cfg cannot be read, the fixed libGLES_android.so path is used instead.
      result = egl_cfg_missing_fallback;
    }
    DebugLogger.D2(logname, "find_libEGL: better then nothing: " + result);
    return result;
  }

  // getter methods //

  public static boolean getBool(String section, String key, boolean defaultValue) {
    // All five getters delegate to mLayeredConfig, so they need it to have been created by an
    // earlier loadConfig call.
    return mLayeredConfig.getBool(section, key, defaultValue);
  }

  public static int getInt(String section, String key, int defaultValue) {
    return  mLayeredConfig.getInt(section, key, defaultValue);
 }

  public static String getString(String section, String key, String defaultValue) {
    return mLayeredConfig.getString(section, key, defaultValue);
  }
  public static long getLong(String section, String key, long defaultValue) {
    return mLayeredConfig.getLong(section, key, defaultValue);
  }
  public static double getDouble(String section, String key, double defaultValue) {
    return mLayeredConfig.getDouble(section, key, defaultValue);
  }

}
