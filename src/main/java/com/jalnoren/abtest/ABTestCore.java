/*
 * Fetches a remote A/B test configuration, serves variant values from it with a SharedPreferences
 * fallback, and counts and uploads goal events. init must run first: it sets the context, device
 * key and database, then sends the config request. That request's success callback fills testData
 * and sets configLoaded. Until then markTarget and reportTarget only log an error, while getValue
 * returns values cached by earlier calls. markTarget accumulates a count per (key, value, target)
 * in SQLite, and reportTarget sends that count when the rate limits allow, then subtracts it.
 */
package com.jalnoren.abtest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ABTestCore {

    private static ABTestCore instance;
    private Context context;
    private DatabaseHelper dbHelper;
    private String packageName;
    private JSONObject testData;
    private String deviceId;
    private boolean configLoaded; // 远程配置文件是否返回
    private boolean testEnded; // 实验是否已经结束

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static ABTestCore getInstance() {
        if (instance == null) {
            synchronized (ABTestCore.class) {
                if (instance == null) {
                    instance = new ABTestCore();
                }
            }
        }
        return instance;
    }

    private ABTestCore() {

    }

    /**
     * 初始化
     */
    public void init(Context context, String testKey) {
        // Every later prefs and database call uses this context. Before init it is null, so
        // getValue returns defValue through its catch, and markTarget and reportTarget refuse
        // because configLoaded is still false.
        this.context = context;
        this.packageName = this.context.getPackageName();
        this.deviceId = DeviceInfo.getDeviceKey(this.context);
        this.dbHelper = new DatabaseHelper(this.context);
        // Called explicitly so both tables exist even in a database file that was created earlier;
        // the tableExists guards make this second creation pass a no-op.
        this.dbHelper.onCreate(dbHelper.getWritableDatabase());
        this.configLoaded = false; // 缺省为false，在配置文件请求完毕后会被重新赋为true
        // Once a status 3 response has been stored, every later init skips the config request.
        // configLoaded then stays false, so marks and reports stop and getValue serves cached
        // values.
        this.testEnded = AbTestPrefs.getBoolean(this.context, "endtest", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dbHelper.getWritableDatabase().enableWriteAheadLogging();
        }

        // The request body is the JSON from buildInitParams, gzipped and Base64-encoded into the
        // "data" form field, next to a fixed protocol version field.
        if (!this.testEnded) {
            Map<String, String> params = new HashMap<String, String>();
            String abparams = buildInitParams(testKey);
            String gzipParams = GzipBase64.gzipBase64(abparams);
            params.put("data", gzipParams);
            params.put("ab_version", "v1.1");

            RequestManager.getInstance().sendRequest(
                    this.context,
                    "http://abtest.example/api/TestApi/get_version",
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Status 1 is an active test and 3 an ended one; both carry the
                            // variant data. Any other status leaves testData and configLoaded
                            // unchanged.
                            if (response != null) {
                                Log.e("abtest", response);

                                try {
                                    JSONObject jo = new JSONObject(response);
                                    if (1 == jo.getInt("status")) {
                                        testData = jo.getJSONObject("data");
                                        configLoaded = true;
                                    } else if (3 == jo.getInt("status")) {
                                        testData = jo.getJSONObject("data");
                                        configLoaded = true;
                                        // TODO: 有可能实验已经停止的前期已经开始，这时是否需要发送报点
                                        testEnded = true;
                                        AbTestPrefs.putBoolean(ABTestCore.this.context, "endtest", testEnded);
                                    }

                                } catch (JSONException e) {
                                    // A malformed body, or a missing "status" or "data" field,
                                    // ends up here before configLoaded is set, so it stays false
                                    // for this run.
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    });
        }
    }

    /**
     * 获取实验结果
     */
    public String getValue(String key, String defValue) {
        // Starts as defValue, so any exception below returns the caller's default, including a key
        // that is missing from testData.
        String value = defValue;
        try {
            // Before the config arrives, or when none was fetched this run, the value last written
            // to preferences for this key is used.
            if (null == testData) { // 缓存值
                value = AbTestPrefs.getString(context, key, defValue);
            } else {
                // JSONObject.getString throws when the key is absent, which skips the cache update
                // below.
                value = testData.getString(key);

                // The remote value is written only when it is new or differs, so the fallback path
                // later sees the latest server value. Example: cached "A" and server "B" stores
                // "B".
                if (!AbTestPrefs.containsKey(context, key)) {
                    // AB结果不存在，更新SharedPreferences
                    AbTestPrefs.putString(context, key, value);
                } else {
                    String oldValue = AbTestPrefs.getString(context, key, defValue);
                    if (!oldValue.equals(value)) {
                        // AB结果与远程值不一致，更新SharedPreferences
                        AbTestPrefs.putString(context, key, value);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * 结果报点
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void reportTarget(final String key, final String value, final String target) {
        // Reports are only attempted after a successful config response in this run.
        if (this.configLoaded) {
            // Each TargetDao call closes the database it receives, so every call gets it again
            // from getWritableDatabase, which reopens it. The day check allows fewer than three
            // posts in the last day; the hour check allows none in the last hour.
            boolean canReportWithinDay = TargetDao.getInstance().canPostWithinDay(dbHelper.getWritableDatabase(), key, value, target);
            boolean canReportWithinHour = TargetDao.getInstance().canPostWithinHour(dbHelper.getWritableDatabase(), key, value, target);

            // Debug mode lifts both rate limits, but not the configLoaded or count checks.
            if (AbTestConfig.debugMode) {
                canReportWithinDay = true;
                canReportWithinHour = true;
            }

            if (canReportWithinDay && canReportWithinHour) {
                // The count is the number of markTarget calls not yet reported. It is 0 when the
                // row is missing, and then nothing is sent.
                int count = TargetDao.getInstance().queryCount(dbHelper.getWritableDatabase(), key, value, target);
                if (count > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    // Only the test key, target and count go into the payload; value selects the
                    // local row but is not sent.
                    String abparams = buildReportParams(key, target, count);
                    String gzipParams = GzipBase64.gzipBase64(abparams);
                    params.put("data", gzipParams);
                    params.put("ab_version", "v1.1");

                    RequestManager.getInstance().sendRequest(
                            context,
                            "http://abtest.example/api/TestApi/send_target",
                            params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Runs on any successful HTTP response without reading the
                                    // body. Subtracting rather than zeroing keeps marks made while
                                    // the request was in flight. Example: 5 sent and 2 more marked
                                    // meanwhile gives 7 − 5 = 2. The post time row written next
                                    // feeds both rate limits.
                                    TargetDao.getInstance().updateCount(dbHelper.getWritableDatabase(), key, value, target, -count);
                                    TargetDao.getInstance().insertPostTime(dbHelper.getWritableDatabase(), key, value, target);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // On failure nothing is subtracted or recorded, so the same
                                    // count, plus any new marks, goes out on the next allowed
                                    // report.
                                    volleyError.printStackTrace();
                                }
                            });
                }
            }
        } else {
            Log.e("ABTest", "Please Init The ABTest");
        }
    }

    /**
     * 实验中关键步骤打点
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void markTarget(final String key, final String value, final String target) {
        if (this.configLoaded) {
            // tb_targetcnt is UNIQUE on (key, value, target), so a second insert of a triple would
            // fail. An existing row is incremented instead, and a new row starts at cnt 1.
            boolean hasTarget = TargetDao.getInstance().hasTarget(dbHelper.getWritableDatabase(), key, value, target);
            if (hasTarget) {
                TargetDao.getInstance().updateCount(dbHelper.getWritableDatabase(), key, value, target, 1);
            } else {
                TargetDao.getInstance().insertTarget(dbHelper.getWritableDatabase(), key, value, target);
            }
        } else {
            Log.e("ABTest", "Please Init The ABTest");
        }
    }

    //--------------------------private funciton---------------------//

    /**
     * 获取结果报点的请求参数
     *
     * @param testkey 试验key
     * @param target  试验目标
     * @param count   报点计数
     * @return 请求参数
     */
    private String buildReportParams(String testkey, String target, int count) {
        // Returns null if building the JSON fails; gzipBase64 then also returns null.
        String params = null;

        JSONObject jo = new JSONObject();
        try {
            try {
                jo.put("device", deviceId);
                jo.put("app_key", packageName);
                jo.put("test_key", testkey);
                jo.put("platform", 2);

                JSONArray ja = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("target", target);
                data.put("num", count);
                ja.put(data);

                // data is an array of {target, num} objects, here always holding exactly one
                // entry.
                jo.put("data", ja);
                params = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }

        return params;
    }

    /**
     * 获取获取配置文件的请求参数
     *
     * @param testkey 试验key
     * @return 请求参数
     */
    private String buildInitParams(String testkey) {

        String params = null;
        JSONObject jo = new JSONObject();
        try {
            try {
                jo.put("device", deviceId);
                jo.put("app_key", packageName);
                jo.put("test_key", testkey);
                jo.put("platform", 2);
                params = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }

        return params;
    }
}
