/*
 * Plain data for a stockroom: its id, its name and a BC string list.
 */
package com.lorrevo.gotolightsetup.model;

import java.util.List;

public class Stockroom {
    public int StockroomID;
    public String Name;
    public List<String> BC;
}
