/*
 * Reply envelope with success code, message and list of readings.
 */
package com.evtezo.beijingpems.pojo;

import java.util.List;

public class MeterValues {

    public int success;
    public String msg;
    public List<MeterValue> list;


}
