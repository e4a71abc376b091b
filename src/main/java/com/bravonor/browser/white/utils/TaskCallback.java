/*
 * Abstract callback with one no-argument execute method, run on demand.
 */
package com.bravonor.browser.white.utils;

/**
 * 回调类，用于各个方法需要回调执行特定代码时进行回调
 */

public abstract class TaskCallback {

    public abstract void execute();
}
