/*
 * Keeps a fixed set of app settings as static fields, each a typed wrapper that saves into one
 * private SharedPreferences file. No storage key is written anywhere: getPrefName scans this
 * class's static fields by reflection for the one holding the wrapper instance, and that field's
 * name becomes the key. Each wrapper's get reads storage only on its first call and returns a
 * cached copy after that. Each set writes synchronously and refreshes the cache. Renaming a field
 * therefore changes its key and leaves the values stored under the old name unread.
 */
package com.cyrerio.exo_fanclub.androidapp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrelix.lib.core.JMLanguage;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.smmlib.android.SMM_Tool_App;
import com.cyrerio.smmlib.core.SMMLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Manager_Pref
{
    /**
     * Name of the single preferences file shared by every wrapper; changing it makes all
     * previously saved settings unreachable.
     */
    private static final String SharedPrefrences_Key = "Pref";

    /**
     * 현재 앱 사용 언어
     */
    public static Preference_enum<JMLanguage> CLanguage = new Preference_enum<>(JMLanguage.class, JMLanguage.getValue(Tool_App.getLanguageISO(), JMLanguage.English));

    /**
     * Push 사용 유무
     */
    public static Preference_int CUsingPush = new Preference_int(1);

    /**
     * 개발자 모드
     */
    public static Preference_boolean CZZ_Debugging = new Preference_boolean(false);

    /**
     * 모바일 디바이스 마지막 체크 시간
     */
    public static Preference_long CZZ_CheckMobileDevice_LastCheckDateTime = new Preference_long(0L);

    /**
     * 모바일 디바이스 체크 정보 마지막 갱신
     */
    public static Preference_String CZZ_CheckMobileDevice_LastChecked = new Preference_String("");

    /**
     * 마지막으로 커밋된 푸시용 기기 등록 ID
     */
    public static Preference_long CZZ_DeviceRegstrationIDForPush_LastCommitted = new Preference_long(-1L);

    /*=====================================================================================
                                         Implement Parts
     ===================================================================================== */
    private static String getPrefName(final Object object)
    {
        // Checks every field declared here, private ones included; reflection gives no fixed
        // order, so uniqueness of instances is what keeps the lookup unambiguous.
        for (Field tField : Manager_Pref.class.getDeclaredFields())
        {
            // Static fields can be read with a null receiver, so non-static ones are skipped.
            if (Modifier.isStatic(tField.getModifiers()) == false) { continue; }

            try
            {
                // The wrappers do not override equals, so this matches only the field holding this
                // exact instance; the String key field compares unequal and is passed over.
                if (tField.get(null).equals(object) == true)
                {
                    // The field name is the storage key, e.g. the push wrapper is saved under
                    // "CUsingPush".
                    return tField.getName();
                }
            }
            catch (Exception tException)
            {
                // A failing field is logged and the scan continues with the next one.
                SMMLog.e(tException);
            }
        }

        // Reached when no static field holds the object; callers pass this null on as the key
        // unchecked.
        return null;
    }

    /*=====================================================================================
                                         Inner Parts
     ===================================================================================== */
    private static class Preference_Parent
    {
        /**
         * Stays false until the first get or any set; once true, get never reads storage again, so
         * changes made to the file by other code are not seen.
         */
        protected boolean mInited = false;
    }

    /**
     * Saves the enum constant's name() as a string and turns it back with Enum.valueOf.
     */
    public static class Preference_enum<T extends Enum<T>> extends Preference_Parent
    {
        private Class<T> mEnumClass;
        /**
         * Holds the default until the first load, then the cached current value.
         */
        private T mDefaultValue;

        public Preference_enum(Class<T> pClass, T pValue)
        {
            super();
            this.mEnumClass = pClass;
            this.mDefaultValue = pValue;
        }

        /**
         * A null value fails at name() before anything is committed, leaving both storage and
         * cache unchanged.
         */
        public void set(T value)
        {
            SharedPreferences.Editor tEditor = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).edit();
            tEditor.putString(Manager_Pref.getPrefName(this), value.name());
            // commit writes to disk synchronously on the calling thread; its success result is
            // ignored and the cache is updated regardless.
            tEditor.commit();

            this.mInited = true;
            this.mDefaultValue = value;
        }

        public T get()
        {
            if (this.mInited == false)
            {
                // The flag is set before the read, so if valueOf throws, later calls return the
                // default without retrying.
                this.mInited = true;
                // With no saved key the default's own name comes back and valueOf yields the
                // default; a saved name matching no constant, e.g. after a constant is renamed,
                // throws IllegalArgumentException.
                this.mDefaultValue = Enum.valueOf(this.mEnumClass, SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).getString(Manager_Pref.getPrefName(this), this.mDefaultValue.name()));
            }

            return this.mDefaultValue;
        }
    }

    public static class Preference_String extends Preference_Parent
    {
        private String mDefaultValue;

        public Preference_String(String pValue)
        {
            super();
            this.mDefaultValue = pValue;
        }

        public void set(String value)
        {
            SharedPreferences.Editor tEditor = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).edit();
            tEditor.putString(Manager_Pref.getPrefName(this), value);
            // Committed synchronously like every other setter.
            tEditor.commit();

            this.mInited = true;
            this.mDefaultValue = value;
        }

        public String get()
        {
            if (this.mInited == false)
            {
                this.mInited = true;
                // Returns the constructor's value, e.g. "" for CZZ_CheckMobileDevice_LastChecked,
                // when nothing has been saved under this key.
                this.mDefaultValue = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).getString(Manager_Pref.getPrefName(this), this.mDefaultValue);
            }

            return this.mDefaultValue;
        }
    }

    public static class Preference_long extends Preference_Parent
    {
        private long mDefaultValue;

        public Preference_long(long pValue)
        {
            super();
            this.mDefaultValue = pValue;
        }

        public void set(long value)
        {
            SharedPreferences.Editor tEditor = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).edit();
            tEditor.putLong(Manager_Pref.getPrefName(this), value);
            tEditor.commit();

            this.mInited = true;
            this.mDefaultValue = value;
        }

        public long get()
        {
            if (this.mInited == false)
            {
                this.mInited = true;
                // Throws ClassCastException if the key was saved with another type; a missing key
                // yields the constructor default, e.g. -1 for the push registration ID.
                this.mDefaultValue = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).getLong(Manager_Pref.getPrefName(this), this.mDefaultValue);
            }

            return this.mDefaultValue;
        }
    }

    public static class Preference_int extends Preference_Parent
    {
        private int mDefaultValue;

        public Preference_int(int pValue)
        {
            super();
            this.mDefaultValue = pValue;
        }

        public void set(int value)
        {
            SharedPreferences.Editor tEditor = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).edit();
            tEditor.putInt(Manager_Pref.getPrefName(this), value);
            tEditor.commit();

            this.mInited = true;
            this.mDefaultValue = value;
        }

        public int get()
        {
            if (this.mInited == false)
            {
                this.mInited = true;
                // For CUsingPush a missing key yields 1, so push counts as on until a value is
                // saved.
                this.mDefaultValue = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).getInt(Manager_Pref.getPrefName(this), this.mDefaultValue);
            }

            return this.mDefaultValue;
        }
    }

    public static class Preference_boolean extends Preference_Parent
    {
        private boolean mDefaultValue;

        public Preference_boolean(boolean pValue)
        {
            super();
            this.mDefaultValue = pValue;
        }

        public void set(boolean value)
        {
            SharedPreferences.Editor tEditor = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).edit();
            tEditor.putBoolean(Manager_Pref.getPrefName(this), value);
            tEditor.commit();

            this.mInited = true;
            this.mDefaultValue = value;
        }

        public boolean get()
        {
            if (this.mInited == false)
            {
                this.mInited = true;
                // Missing key yields the constructor default, false for CZZ_Debugging.
                this.mDefaultValue = SMM_Tool_App.getContext().getSharedPreferences(SharedPrefrences_Key, Context.MODE_PRIVATE).getBoolean(Manager_Pref.getPrefName(this), this.mDefaultValue);
            }

            return this.mDefaultValue;
        }
    }
}
