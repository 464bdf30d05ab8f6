/*
 * Account record with a success code and message, contact fields, admin and enabled flags and an
 * image; toString leaves out image.
 */
package com.evtezo.beijingpems.pojo;

public class Contacts {

    public int success;
    public String msg;
    public String phone;
    public String username;
    public boolean isAdmin;
    public boolean enanbled;
    public String image;


    @Override
    public String toString() {
        return "Contacts{" +
                "success=" + success +
                ", msg='" + msg + '\'' +
                ", phone='" + phone + '\'' +
                ", username='" + username + '\'' +
                ", isAdmin=" + isAdmin +
                ", enanbled=" + enanbled +
                '}';
    }
}
