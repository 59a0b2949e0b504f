/*
 * Mutable holder whose fields mirror an Action row's ActionId, Name, Description and SetName
 * columns.
 */
package com.melnerio.app.db;

public class DbAction {
    public int action_id;
    public String name;
    public String description;
    public String set_name;
}
