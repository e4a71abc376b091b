/*
 * A marker interface with no methods that BaseFragment requires its host activity to implement.
 */
package com.bravonor.browser.base.listener;

public interface OnToolbarAction{
}
