/*
 * Meter description with type, creation time, value limits, custom name, memo, parent id and
 * sub-meter count. Serializable lets a whole instance go into an Intent or Bundle; toString prints
 * every field except submetercount.
 */
package com.evtezo.beijingpems.pojo;

import java.io.Serializable;

public class Meter implements Serializable {

    public String metername;
    public String meterid;
    public String metertype;
    public String createtime;
    public float maxvalue;
    public float minvalue;
    public String customname;
    public String metermemo;
    public String pmeterid;
    public int submetercount;


    @Override
    public String toString() {
        return "Meter{" +
                "metername='" + metername + '\'' +
                ", meterid='" + meterid + '\'' +
                ", metertype='" + metertype + '\'' +
                ", createtime='" + createtime + '\'' +
                ", maxvalue=" + maxvalue +
                ", minvalue=" + minvalue +
                ", customname='" + customname + '\'' +
                ", metermemo='" + metermemo + '\'' +
                ", pmeterid='" + pmeterid + '\'' +
                '}';
    }
}
