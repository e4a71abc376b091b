/*
 * A plain serializable record of one page, written and read back by the history store's insert and
 * query.
 */
package com.bravonor.browser.white.model;

import java.io.Serializable;

/**
 * One visited or saved page. type is 100 for history and 101 for a favourite; date is in ms.
 */
public class BrowserWebInfo implements Serializable {
    public long id;
    public String name;
    public String url;
    public long date;
    public int type;
}
