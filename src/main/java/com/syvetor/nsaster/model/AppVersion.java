/*
 * Version check data: a can_use int, a newer version string and a message.
 */
package com.syvetor.nsaster.model;

public class AppVersion {

    public int can_use;
    public String new_version;
    public String version_message;
}
