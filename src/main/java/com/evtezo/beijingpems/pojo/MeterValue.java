/*
 * One reading: value data of meter meterid at datadate.
 */
package com.evtezo.beijingpems.pojo;

public class MeterValue {

    public float data;
    public String meterid;
    public String datadate;

}
