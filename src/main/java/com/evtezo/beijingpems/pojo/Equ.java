/*
 * Link between a user phone and a device name, with admin and disabled flags, creation time, float
 * position and device id; toString prints every field.
 */
package com.evtezo.beijingpems.pojo;

public class Equ {

    public String phone;
    public String equname;
    public boolean isadmin;
    public boolean disabled;
    public String createtime;
    public float lat;
    public float lon;
    public String equid;


    @Override
    public String toString() {
        return "Equ{" +
                "phone='" + phone + '\'' +
                ", equname='" + equname + '\'' +
                ", isadmin=" + isadmin +
                ", disabled=" + disabled +
                ", createtime='" + createtime + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", equid='" + equid + '\'' +
                '}';
    }
}
