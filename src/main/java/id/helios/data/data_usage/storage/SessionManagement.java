/*
 * Keeps the app's login flag, token and other string values in a private SharedPreferences file,
 * one fixed key per value. Each setter writes through the shared editor and commits at once. Each
 * getter reads the same key back and returns null when nothing was stored.
 */
package id.helios.data.data_usage.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManagement  {

    /**
     * The pref and editor fields come from the same file opened in the constructor, so a value
     * committed by a setter is visible to the next getter call.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context mContext;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "GoDataUsage";
    public static final String IS_LOGIN = "login";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SN = "sn";
    public static final String KEY_CALL = "call";
    public static final String KEY_DATA_USAGE = "data_usage";
    public static final String KEY_STORAGE = "storage";
    public static final String KEY_DATA = "data";

    public SessionManagement(Context mContext) {
        this.mContext = mContext;
        pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setKeyToken(String token){
        editor.putString(KEY_TOKEN, token);
        // commit() writes synchronously and blocks the calling thread until the file is saved;
        // every setter follows this same pattern.
        editor.commit();
    }

    public String getKeyToken(){
        return pref.getString(KEY_TOKEN, null);
    }

    public void setKeySn(String sn){
        editor.putString(KEY_SN,sn);
        editor.commit();
    }

    public String getKeySn(){
        return pref.getString(KEY_SN, null);
    }

    public void setKeyCall(String call){
        editor.putString(KEY_CALL,call);
        editor.commit();
    }

    public String getKeyCall(){
        return pref.getString(KEY_CALL,null);
    }

    public void setKeyDataUsage(String data_usage){
        editor.putString(KEY_DATA_USAGE, data_usage);
        editor.commit();
    }

    public String getKeyDataUsage(){
        return pref.getString(KEY_DATA_USAGE, null);
    }

    public void setKeyStorage(String storage){
        editor.putString(KEY_STORAGE, storage);
        editor.commit();
    }

    public String getKeyStorage(){
        return pref.getString(KEY_STORAGE, null);
    }

    /**
     * The flag is stored as a string, not a boolean, so callers compare text values, and an unset
     * flag reads back as null.
     */
    public void setIsLogin(String isLogin) {
        editor.putString(IS_LOGIN, isLogin);
        editor.commit();
    }

    public String getIsLogin() {
        return pref.getString(IS_LOGIN,null);
    }

}
