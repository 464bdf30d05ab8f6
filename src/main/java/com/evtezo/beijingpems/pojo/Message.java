/*
 * One message row, filled by Gson from MessageQuery replies.
 */
package com.evtezo.beijingpems.pojo;

public class Message {

    public String username;
    public String phone;
    public String msg;
    public int type;
    public String time;
    public String equname;
}
