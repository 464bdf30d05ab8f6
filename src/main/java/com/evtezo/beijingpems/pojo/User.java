package com.evtezo.beijingpems.pojo;

/**
 * The logged-in user. Gson fills it from UserLogin's answer (success and msg come with it);
 * registration fills it by hand, and ManageActivity sets equname to the chosen station.
 */
public class User {

    public int success;
    public String msg;
    public String phone;
    public String password;
    public String username;
    public String email;
    public String image;
    public String equname;


    @Override
    public String toString() {
        return "User{" +
                "success=" + success +
                ", msg='" + msg + '\'' +
                ", phone='" + phone + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", equname='" + equname + '\'' +
                '}';
    }
}
