/*
 * Holds one cmd string that Gson fills from the JSON key of the same name.
 */
package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;

public class EMCMDEntity {

    private String cmd;

    public static EMCMDEntity objectFromData(String str) {

        return new Gson().fromJson(str, EMCMDEntity.class);
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
