package com.bravonor.browser.base.listener;

/**
 * Must be implemented by activities that host a BaseFragment.
 */
public interface OnFragmentInteractionListener {

}
