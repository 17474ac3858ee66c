/*
 * Photo entry with an int id, a url, and int type and degree values.
 */
package com.syvetor.nsaster.model;

public class PhotoInfo {
    public int id;
    public String url;
    public int type;
    public int degree;
}
