package com.syvetor.nsaster.model;

import java.io.Serializable;

/**
 * id "0" stands for "Anywhere" in the search filter.
 */
public class Country implements Serializable {
    public String id;
    public String name;
    public String iso;
}
