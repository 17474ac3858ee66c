/*
 * Serializable region record: its id, display name and the id of its country.
 */
package com.syvetor.nsaster.model;

import java.io.Serializable;

public class State implements Serializable {
    public String id;
    public String name;
    public String country_id;
}
