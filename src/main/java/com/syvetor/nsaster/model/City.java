/*
 * Serializable city record with string ids for the city and its state.
 */
package com.syvetor.nsaster.model;

import java.io.Serializable;

public class City implements Serializable{
    public String id;
    public String name;
    public String state_id;
}
