/*
 * Holder for one ActionEffort row, plus a DbUnit array for its units.
 */
package com.melnerio.app.db;

public class DbEffort {
    public int _id;
    public boolean required;
    public String name;
    public int effortId;
    public DbUnit[] units;
    public boolean dropdownOnly;
    public boolean advanced;
}
