/*
 * Holder whose fields mirror one ActionEffortUnit row. Its flag columns become booleans that
 * default to false, matching the table's INTEGER DEFAULT 0.
 */
package com.melnerio.app.db;

public class DbUnit {
    public int _id;
    public int unitId;
    public boolean isDefault = false;
    public boolean isDefaultMetric = false;
    public boolean isDefaultImperial = false;
    public String conv;
    public String name;
    public String abbr;
    public boolean isFeet = false;
    public boolean isHours = false;
    public boolean isInches = false;
    public boolean isMinutes = false;
    public boolean isSeconds = false;
    /**
     * resolution, inputMin and inputMax are doubles because ActionEffortUnit stores these limits
     * as REAL.
     */
    public double resolution;
    public double inputMin;
    public double inputMax;
}
