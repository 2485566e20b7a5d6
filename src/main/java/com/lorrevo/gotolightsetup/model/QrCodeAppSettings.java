/*
 * Turns a scanned QR string into an app id, a set name and a settings map, and keeps the text
 * before the JSON as AutoLaunchAppUrl.
 */
package com.lorrevo.gotolightsetup.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class QrCodeAppSettings {
    public String ApplicationId;
    public String AutoLaunchAppUrl;
    public String SetName;
    public Map<String, String> Settings;

    private QrCodeAppSettings() {
        this.Settings = new HashMap<>();
    }

    public static QrCodeAppSettings FromJson(String qrCodeAppUrl) {
        int firstSlash = qrCodeAppUrl.indexOf("/", 7);
        String autoLaunchAppUrl = qrCodeAppUrl.substring(0, firstSlash);
        String json = qrCodeAppUrl.substring(firstSlash).substring(1);
        Gson gson = new GsonBuilder().create();
        QrCodeAppSettings qrReference = gson.fromJson(json, QrCodeAppSettings.class);
        qrReference.AutoLaunchAppUrl = autoLaunchAppUrl;
        return qrReference;
    }
}
