/*
 * Checks Android runtime permissions in groups and, when some are missing, asks the system for
 * them and reports the outcome to a single stored listener. A PermissionProperties subclass
 * bundles permission arrays with a bit-flag request id. checkPermission only tests the groups.
 * askPermission also stores the listener and the caller code, then requests every missing
 * permission through the current activity. When the system answer is handed to
 * onRequestPermissionsResult, it recovers the caller code from the stored shifted value, reports
 * denial or grant, and usually drops the listener. Below Android 6.0 every check passes at once.
 */
package com.cyvotor.igo.javaclient.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Permission Handler
 * Ask a permission and get a feedback like {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}.
 * The callerCode given to PermissionHandler.get().askPermission is passed back to the listener
 * with the permission result, so you can decide what to do.
 * you can just follow next. 
 * 1. implement the internal interface PermissionHandler.PermissionRequestListener.
 * 2. execute PermissionHandler.get().askPermission method.
 */
public class PermissionHandler {

    /**
     * Returns the instance built in the static initializer, so it is never null once the class is
     * loaded.
     */
    public static final PermissionHandler get() {
        return mInstance;
    }

    /**
     * askPermission is called back to ask again after an interrupted request; the other two report
     * the result, each with the caller code given to askPermission.
     */
    public interface PermissionRequestListener {
        void askPermission(int callerCode);
        void onPermissionRequestDenied(int callerCode, boolean isCriticalPermission);
        void onPermissionRequestGranted(int callerCode);
    }

    private static final String logname = "PermissionHandler";
    private static PermissionHandler mInstance = null;
    private static final int CODE_SHIFTING = 16; // request id uses the lower 16 bits, caller code the bits above

    /**
     * Each id is a distinct power of two so groups can be ORed into one request id;
     * PermissionOnStart combines 4|8|2|16 into 30.
     */
    private static final int REQUEST_CONTACTS = 1;
    private static final int REQUEST_LOCATION = 2;
    private static final int REQUEST_PHONE = 4;
    private static final int REQUEST_STORAGE = 8;
    private static final int REQUEST_MICROPHONE = 16;

    static {
        mInstance = new PermissionHandler();
    }

    private PermissionRequestListener mListener = null;
    private PermissionProperties mPermissionProperties = null;

    /**
     * Each String[] in the list is checked as a unit: if any member is not granted, the whole
     * array is requested.
     */
    public static class PermissionProperties {
        protected ArrayList<String[]> mPermissionStrings = new ArrayList<>();
        protected int mRequestId = 0;

        protected PermissionProperties() { }

        protected final ArrayList<String[]> getPermissionStrings() {
            return mPermissionStrings;
        }

        protected final int getRequestId() {
            return mRequestId;
        }
    }

    public static class PermissionContacts extends PermissionProperties {
        public PermissionContacts() {
            mPermissionStrings.add(PERMISSIONS_CONTACTS);
            mRequestId = REQUEST_CONTACTS;
        }
    }

    public static class PermissionOnStart extends PermissionProperties {
        public PermissionOnStart() {
            mRequestId = 0;
            mPermissionStrings.add(PERMISSIONS_PHONE);
            mRequestId |= REQUEST_PHONE;
            mPermissionStrings.add(PERMISSIONS_STORAGE);
            mRequestId |= REQUEST_STORAGE;
            mPermissionStrings.add(PERMISSIONS_LOCATION);
            mRequestId |= REQUEST_LOCATION;
            mPermissionStrings.add(PERMISSIONS_MICROPHONE);
            mRequestId |= REQUEST_MICROPHONE;
        }
    }

    /**
     * These arrays are read by the nested subclass constructors; each one defines a group that is
     * requested as a whole.
     */
    private static String[] PERMISSIONS_CONTACTS = {
        Manifest.permission.READ_CONTACTS
    };

    private static String[] PERMISSIONS_LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static String[] PERMISSIONS_PHONE = {
        Manifest.permission.READ_PHONE_STATE
    };

    private static String[] PERMISSIONS_STORAGE = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static String[] PERMISSIONS_MICROPHONE = {
        Manifest.permission.RECORD_AUDIO
    };

    private static boolean checkIfContains(String[] permission, String p) {
        return Arrays.asList(permission).contains(p);
    }

    /**
     * Contacts and microphone denials are non-critical; location, phone and storage are critical,
     * and any permission outside the five groups is logged and treated as critical.
     */
    public static boolean isPermissionCritical(String p) {
        if (checkIfContains(PERMISSIONS_CONTACTS, p))
            return false;
        else if (checkIfContains(PERMISSIONS_LOCATION, p))
            return true;
        else if (checkIfContains(PERMISSIONS_PHONE, p))
            return true;
        else if (checkIfContains(PERMISSIONS_STORAGE, p))
            return true;
        else if (checkIfContains(PERMISSIONS_MICROPHONE, p))
            return false;
        
        DebugLogger.D2(logname, "isPermissionCritical() Invalid permission:" + p);
        return true;

    }

    /**
     * Holds the caller code already shifted left by 16; readers shift it back, e.g. caller code 3
     * is stored as 196608 and reported as 3 again.
     */
    private int mCallerCode = 0;

    /**
     * The requestCode argument is only logged; the listener and caller code come from the state
     * stored by the last askPermission.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        DebugLogger.D3(logname, "onRequestPermissionsResult: requestCode: " + requestCode);

        // onRequestPermissionsResult with empty permissions and grantResults
        // will be called when permission request interaction with the user is interrupted
        if (permissions.length == 0 && grantResults.length == 0) {
            DebugLogger.D3(logname, "The permissions request interaction with the user is interrupted, trying again...");
            // The listener is kept here so the re-ask can be answered by a later result.
            mListener.askPermission(mCallerCode >> CODE_SHIFTING);
            return;
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                DebugLogger.D3(logname, "onRequestPermissionsResult: " + permissions[i] + " denied");
                boolean isCritical = isPermissionCritical(permissions[i]);

                // A non-critical denial, such as RECORD_AUDIO, is reported and the loop continues,
                // so the same listener still receives onPermissionRequestGranted at the end.
                mListener.onPermissionRequestDenied(mCallerCode >> CODE_SHIFTING, isCritical);
                if (isCritical) {
                    DebugLogger.D3(logname, "onRequestPermissionsResult: " + permissions[i] + " is critical permission");
                    // The first critical denial ends processing, so later entries in the arrays
                    // are not examined.
                    mListener = null;
                    return;
                }
            } else
                DebugLogger.D3(logname, "onRequestPermissionsResult: " + permissions[i]  + " is granted");

        }

        mListener.onPermissionRequestGranted(mCallerCode >> CODE_SHIFTING);
        mListener = null;
    }

    /**
     * Stops at the first permission that is not granted; without an application context the group
     * counts as missing.
     */
    private final boolean checkSelfPermission(String[] splist) {
        if (Application.anApplication == null) {
            DebugLogger.D2(logname, "checkSelfPermission():  Application.anApplication == null");
            return false;
        }
        for (String p : splist) {
            DebugLogger.D5(logname, "checkSelfPermission(): " + p);
            if(ActivityCompat.checkSelfPermission(Application.anApplication, p) != PackageManager.PERMISSION_GRANTED) {
                DebugLogger.D3(logname, "checkSelfPermission(): " + p + " is not granted");
                return false;
            }
        }

        return true;
    }

    // return false when permissions is required
    public final boolean checkPermission(PermissionProperties pp) {
        // Uses caller code 0 and no listener, and returns before any stored state is touched.
        return checkPermissionInternal(pp, 0, true, null);
    }

    /**
     * Returns true when nothing needs asking, in which case no request is made and the listener is
     * never stored or called; false means a request was started or could not be started.
     */
    public final boolean askPermission(PermissionProperties pp, int callerCode, PermissionRequestListener listener) {
        return checkPermissionInternal(pp, callerCode, false, listener);
    }

    private final boolean checkPermissionInternal(PermissionProperties pp, int callerCode, boolean justCheckPermission, PermissionRequestListener listener) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DebugLogger.D3(logname, "checkPermission: os.Build.VERSION.SDK_INT < 23");
            return true; // just pass
        }

        ArrayList<String> needPermissionList = new ArrayList<>();

        // Missing groups are added whole, so an already granted member of a partly granted group
        // is requested again.
        for (String[] splist : pp.getPermissionStrings()) {
            if (checkSelfPermission(splist) == false)
                needPermissionList.addAll(Arrays.asList(splist));
        }

        if (needPermissionList.isEmpty()) {
            DebugLogger.D3(logname, "checkPermission: there is no permission to ask");
            return true; // just pass
        }

        if (justCheckPermission)
            return false; // permissions are missing, only checking

        // The listener and properties are stored before the activity check, so they stay set even
        // when no request is sent.
        mListener = listener;
        mPermissionProperties = pp;

        String[] permissionString = new String[needPermissionList.size()];
        permissionString = needPermissionList.toArray(permissionString);

        final IgoActivity activity = Application.getIgoActivity();
        if (activity == null) {
            DebugLogger.D2(logname, "checkPermission ERROR: activity is null!!!");
            return false;
        }

        // Request code = request id + caller code shifted by 16; e.g. PermissionContacts (1) with
        // caller code 2 gives 1 + 131072 = 131073.
        mCallerCode = callerCode << CODE_SHIFTING;
        ActivityCompat.requestPermissions(activity, permissionString, pp.getRequestId() + (callerCode << CODE_SHIFTING));
        return false; // ask permission
    }

}
