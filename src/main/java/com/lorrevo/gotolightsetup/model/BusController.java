/*
 * Plain data for one bus controller: MAC, local IP, version, creation time and connection state.
 */
package com.lorrevo.gotolightsetup.model;

import java.util.Date;

public class BusController {
    public String MacAdress;
    public String LocalIPAddress;
    public String Version;
    public Date CreationTime;
    public Boolean Connected;
}
