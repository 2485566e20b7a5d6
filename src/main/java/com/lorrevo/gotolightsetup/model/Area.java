/*
 * Holds an area's id, label, pixel count and content list; toString returns just the label.
 */
package com.lorrevo.gotolightsetup.model;

import java.util.List;

public class Area{
    public int AreaID;
    public String Label;
    public int NumberOfPixels;
    public List<AreaContent> Content;

    public Area(){
    }
    public Area(String label) {
        Label = label;
    }

    @Override
    public String toString() {
        return Label;
    }
}
