/*
 * One LED controller address placed in an area at position Pos, covering pixels PixelStart to
 * PixelStop.
 */
package com.lorrevo.gotolightsetup.model;

public class AreaContent implements Comparable<AreaContent> {
    public int ID;
    public int AreaID;
    public int Pos;
    public boolean Reverse;
    public String LCAddress;
    public int PixelStart;
    public int PixelStop;

    public static final int MAXPIXELSSTOP = 7999;

    /**
     * Reversed items come first, then ascending Pos, then address text: a reversed item at Pos 9
     * sorts before a forward item at Pos 1.
     */
    @Override
    public int compareTo(AreaContent o) {
        if(this.Reverse) {
            if (!o.Reverse)
                return -1;
        }
        else {
            if(o.Reverse)
                return 1;
        }

        if(this.Pos > o.Pos)
            return 1;
        else if(this.Pos < o.Pos)
            return -1;

        return this.LCAddress.compareTo(o.LCAddress);
    }
}
