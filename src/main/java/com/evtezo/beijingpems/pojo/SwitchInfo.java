/*
 * Meter id and name with a value data and its datadate.
 */
package com.evtezo.beijingpems.pojo;

public class SwitchInfo {

    public String meterid;
    public String metername;
    public float data;
    public String datadate;

}
