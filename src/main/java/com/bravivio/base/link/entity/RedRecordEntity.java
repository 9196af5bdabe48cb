/*
 * Serializable data holder for a count, a money amount stored as a double and a year kept as a
 * string, each read and written through its plain getter and setter.
 */
package com.bravivio.base.link.entity;

import java.io.Serializable;

public class RedRecordEntity implements Serializable{

    /**
     * doCount : 0
     * doMoney : 0.0
     * doYear : string
     */

    private int doCount;
    private double doMoney;
    private String doYear;

    public int getDoCount() {
        return doCount;
    }

    public double getDoMoney() {
        return doMoney;
    }

    public String getDoYear() {
        return doYear;
    }

    public void setDoCount(int doCount) {
        this.doCount = doCount;
    }

    public void setDoMoney(double doMoney) {
        this.doMoney = doMoney;
    }

    public void setDoYear(String doYear) {
        this.doYear = doYear;
    }
}
