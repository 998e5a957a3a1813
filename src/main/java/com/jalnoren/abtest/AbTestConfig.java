/*
 * Holds the global debug switch that ABTest.setDebugMode sets and that lifts reportTarget's day
 * and hour limits.
 */
package com.jalnoren.abtest;

/**
 *
 * AB测试配置
 *
 * 1、debug模式，开启后，针对同一个abtest的所有报点都会上报
 * 2、正常模式，针对同一个abtest的报点，上报规则为:
 *                                  a、最近1天内，最多允许3次有效报点
 *                                  b、最近1小时内，只允许1次有效报点
 *
 */
public class AbTestConfig {
    public static boolean debugMode = false;
}
