package com.evtezo.beijingpems.pojo;

/**
 * 打卡记录. Position is stored as double lon and lat, while Equ uses floats.
 */
public class CheckLog {

    public String phone;
    public String userName;
    public double lon;
    public double lat;
    public int type;
    public String location;
    public String time;

}
