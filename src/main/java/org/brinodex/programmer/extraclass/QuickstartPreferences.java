/*
 * Keeps six device-related strings in the app's default shared preferences, each behind a getter
 * and setter pair keyed by one of the constants. An instance holds no state beyond those key
 * strings, and every call looks up the preferences again from the context it is given. Values are
 * saved and returned unchanged, and a missing value reads back as an empty string.
 */
package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class QuickstartPreferences {

        /**
         * The keys are instance fields, so a caller needs an instance to use them. Changing a key
         * string leaves any value already saved under the old key unread by these methods.
         */
        public final String PREFS_PRODUCT_SERIAL = "product_serial";
        public final String PREFS_PRODUCT_NAME = "product_name";
        public final String PREFS_PARAMETER_VERSION = "parameter_version";
        public final String PREFS_PARAMETER_CRC = "parameter_crc";
        public final String PREFS_FIRMWARE_VERSION = "firmware_version";
        public final String PREFS_MODEL_MATCH_ID = "model_match_id";

        /**
         * The empty-string default means a serial that was never stored and an empty serial that
         * was stored look the same to callers.
         */
        public String getProductSerial(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_PRODUCT_SERIAL, "");
        }

        /**
         * apply() updates the in-memory preferences at once, so a following get sees the new
         * value. The disk write happens in the background and reports no failure.
         */
        public void setProductSerial(Context mContext, String product_serial) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_PRODUCT_SERIAL, product_serial).apply();
        }

        public String getProductName(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_PRODUCT_NAME, "");
        }

        public void setProductName(Context mContext, String product_name) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_PRODUCT_NAME, product_name).apply();
        }

        public String getParameterVersion(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_PARAMETER_VERSION, "");
        }

        public void setParameterVersion(Context mContext, String parameter_version) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_PARAMETER_VERSION, parameter_version).apply();
        }

        public String getParameterCRC(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_PARAMETER_CRC, "");
        }

        public void setParameterCRC(Context mContext, String parameter_crc) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_PARAMETER_CRC, parameter_crc).apply();
        }

        /**
         * The stored value is passed back exactly as set, with no parsing or format check.
         */
        public String getFirmawareVersion(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_FIRMWARE_VERSION, "");
        }

        public void setFirmawareVersion(Context mContext, String firmware_version) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_FIRMWARE_VERSION, firmware_version).apply();
        }

        public String getModelMatchID(Context mContext) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFS_MODEL_MATCH_ID, "");
        }

        /**
         * As with every setter here, passing null to putString removes the key, so the getter then
         * returns "".
         */
        public void setModelMatchID(Context mContext, String model_match_id) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPreferences.edit().putString(PREFS_MODEL_MATCH_ID, model_match_id).apply();
        }
    }
