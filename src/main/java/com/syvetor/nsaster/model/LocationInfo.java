/*
 * Serializable country, state and city trio; serializing it works only if each member type is
 * Serializable too.
 */
package com.syvetor.nsaster.model;

import java.io.Serializable;

public class LocationInfo implements Serializable{
    public Country country;
    public State state;
    public City city;
}
