/*
 * An issue at a position key; Reason holds UNKOWN, MISPLACED or BROKEN.
 */
package com.lorrevo.gotolightsetup.model;

public class LedIssue {
    public String PositionKey;
    public int Reason;
    public String Note;

    public static final int UNKOWN = 0;
    public static final int MISPLACED = 1;
    public static final int BROKEN = 2;
}
