/*
 * Search filter settings for one user. Country, state and city are each stored by id and by name,
 * and country also by iso. Plain int fields hold showme, the min and max age, lookfor and
 * activity.
 */
package com.syvetor.nsaster.model;

public class SearchFilterInfo {
    public int user_id;

    public String country_name;
    public String country_iso;
    public String country_id;

    public String state_id;
    public String state_name;

    public String city_id;
    public String city_name;

    public int filter_showme;
    public int filter_min_age;
    public int filter_max_age;
    public int filter_lookfor;
    public int filter_activity;
}
