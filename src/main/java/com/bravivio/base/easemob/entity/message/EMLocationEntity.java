package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;

/**
 * Gson mapping for a location message body. Fields missing from the JSON keep their defaults.
 */
public class EMLocationEntity {

    public static EMLocationEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMLocationEntity.class);
    }

    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
