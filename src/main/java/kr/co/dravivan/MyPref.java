package kr.co.dravivan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton over the "dravivan" preferences file. It keeps the SharedPreferences, not
 * the Context it was created with.
 */
public class MyPref {
    public static final String DEVICE_ID = "device_id"; // 디바이스 아이디

    private static MyPref sInstance; // 싱글톤 패턴

    private SharedPreferences mPreferences = null; // 프래퍼런스 인스턴스
    private SharedPreferences.Editor mEditor = null; // 에디터

    /***************************************************************************
     * @brief : 생성자
     * @param context 컨텍스트
     */
    private MyPref(Context context) {
        mPreferences = context.getSharedPreferences("dravivan", Context.MODE_PRIVATE);
        // One editor is created here and reused for every write.
        mEditor = mPreferences.edit();
    }

    /***************************************************************************
     * @brief : 싱글톤 인스턴스 리턴
     * @param context 컨텍스트
     * @return 자신 인스턴스
     */
    public static synchronized MyPref getInstance(Context context) {
        // Synchronized so that the first calls from the FCM service and the activity create only
        // one instance.
        if(sInstance == null) {
            sInstance = new MyPref(context);
        }
        return sInstance;
    }

    /***************************************************************************
     * @brief : 리셋
     */
    public void reset() {
        mEditor.clear();
        // commit() writes synchronously on the calling thread.
        mEditor.commit();
    }
    /***************************************************************************
     * @brief : 스트링을 저장
     * @param key 키 (see MyPref)
     * @param val 값
     */
    public void putString(String key, String val) {
        // A null value is ignored, so a key cannot be cleared this way; only reset() clears it.
        if(val == null) {
            return;
        }
        mEditor.putString(key, val);
        mEditor.commit();
    }

    /***************************************************************************
     * @brief : 스트링 값을 리턴
     * @param key 키 (see MyPref)
     * @param defVal 기본값
     * @return 값
     */
    public String getString(String key, String defVal) {
        return mPreferences.getString(key, defVal);
    }
}
