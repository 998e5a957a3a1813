package com.jalnoren.abtest;

import android.content.Context;

/**
 * ABTest 对外入口
 *
 */
public class ABTest {

    public synchronized static ABTest getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * SingleTon Pattern
     */
    private static class InstanceHolder {
        private static final ABTest INSTANCE = new ABTest();
    }

    /**
     * 初始化
     */
    public void init(Context context, String testKey) {
        ABTestCore.getInstance().init(context, testKey);
    }

    /**
     * 是否开启调试模式
     */
    public void setDebugMode(boolean isdebug) {
        AbTestConfig.debugMode = isdebug;
    }

    /**
     * 获取实验结果
     */
    public String getValue(String key, String defValue) {
        return ABTestCore.getInstance().getValue(key, defValue);
    }

    /**
     * 结果报点
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void reportTarget(String key, String value, String target) {
        ABTestCore.getInstance().reportTarget(key, value, target);
    }

    /**
     * 实验中关键步骤打点
     *
     * @param key    abkey
     * @param value  实验结果
     * @param target 实验目标
     */
    public void markTarget(String key, String value, String target) {
        ABTestCore.getInstance().markTarget(key, value, target);
    }

    /**
     * 取消所有请求
     */
    private void cancelAll() {
        RequestManager.getInstance().cancelRequests();
    }
}
