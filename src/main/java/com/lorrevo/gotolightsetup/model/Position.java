/*
 * Plain data for a labelled pixel position, its width and its area.
 */
package com.lorrevo.gotolightsetup.model;

public class Position {
    public int ID;
    public String Key;
    public String Label;
    public int Pixel;
    public int Width;
    public int AreaID;
    public String AreaLabel;
}
