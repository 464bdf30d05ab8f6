/*
 * Runs one SOAP 1.1 call on a background thread and hands the reply back to a UI-side Handler. A
 * caller creates the thread with a method name and a Handler, fills in only the parameters that
 * method needs through the setters, and then calls start(). run() builds the authentication
 * header, picks the request properties by method name, performs the HTTP call, and stores a text
 * result or an error string in result. It then posts itself as the message object, so the receiver
 * reads getResult() (and getEquid() if needed) from the same instance that made the call.
 */
package com.evtezo.beijingpems.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class WebserviceThread extends Thread {
    /**
     * Holds the reply text for the Handler to read. It stays null if the server returns a SOAP
     * fault, because that branch only logs.
     */
    String result;
    String nameSpace = "http://tempuri.org/";
    /**
     * The system property hvac.endpoint, when set, replaces the default service address for every
     * call made by this class.
     */
    String endPoint = System.getProperty("hvac.endpoint", "http://203.0.113.10/HVACInterface/Interface.asmx");
    /**
     * Chooses both the request branch in run() and the SOAP action. It must match one of the
     * compared names exactly, since equals is case-sensitive.
     */
    String methodName = "";
    private Handler handler;

    /**
     * Parameter fields from here down are filled by setters before start() and read only in run().
     * Each method name sends just its own subset, and unset fields are sent as null or zero.
     */
    private String phone;
    private String password;
    private String email;
    private String username;
    private String equname;
    private String equid;
    private String type;
    private String namelike;

    private String meterid;
    private String meterid2;
    private String meterid3;
    private String metertype;

    private String oldpassword;
    private String newpassword;

    private String day;
    private String daybegin;
    private String dayend;
    private String after;

    private String msg;

    private String location;
    private double lat;
    private double lon;

    private int messageid;
    private String image;

    private String portait;

    private float maxvalue;
    private float minvalue;
    private String customname;
    private String metermemo;

    private boolean onOff;

    private boolean isAdmin;

    private boolean enabled;

    /**
     * The Handler must belong to a thread with a Looper. Its handleMessage then runs there with
     * this thread as msg.obj.
     */
    public WebserviceThread(String methodName, Handler handler) {
        this.methodName = methodName;
        this.handler = handler;
    }

    @Override
    public void run() {

        // The SOAP action is the namespace followed directly by the method name, and the request
        // element takes the same name in that namespace.
        String soapAction = nameSpace + methodName;
        SoapObject request = new SoapObject(nameSpace, methodName);

        Element[] header = new Element[1];
        // Every call carries the same header: one element holding Username and Password children
        // with fixed text. These credentials are separate from the user's phone and password
        // properties.
        header[0] = new Element().createElement(nameSpace, "AuthHeader ");

        Element username = new Element().createElement(nameSpace, "Username");
        username.addChild(Node.TEXT, "YOUR_AUTH_USERNAME");

        header[0].addChild(Node.ELEMENT, username);

        Element password = new Element().createElement(nameSpace, "Password");
        password.addChild(Node.TEXT, "YOUR_AUTH_PASSWORD");

        header[0].addChild(Node.ELEMENT, password);

        // Only the first matching branch adds properties, so the order of the added properties is
        // the order of the XML children. An unrecognised method name sends a body with no
        // parameters but still makes the call.
        if (methodName.equals("UserLogin")) {
            request.addProperty("phone", phone);
            request.addProperty("password", this.password);
        } else if (methodName.equals("UserRegisterWithId")) {
            request.addProperty("phone", phone);
            request.addProperty("email", email);
            request.addProperty("password", this.password);
            request.addProperty("username", this.username);
            request.addProperty("equname", equname);
            request.addProperty("equid", equid);
        } else if (methodName.equals("UserQueryEqu")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equid", this.equid);
        } else if (methodName.equals("MeterQuery")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
        } else if (methodName.equals("MeterEnum")) {
            request.addProperty("equname", this.equname);
            request.addProperty("type", this.type);
            request.addProperty("namelike", this.namelike);
        } else if (methodName.equals("MeterAdd")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("meterid", this.meterid);
            request.addProperty("metertype", this.metertype);
        } else if (methodName.equals("MeterQueryWithType")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("type", this.type);
        } else if (methodName.equals("MeterDel") || methodName.equals("MeterReAdd")) {
            request.addProperty("phone", this.phone);
            request.addProperty("meterid", this.meterid);
        } else if (methodName.equals("UserChangePassword")) {
            request.addProperty("phone", this.phone);
            request.addProperty("oldpassword", this.oldpassword);
            request.addProperty("newpassword", this.newpassword);
        } else if (methodName.equals("DataQueryByDay")) {
            request.addProperty("meterid", this.meterid);
            request.addProperty("day", this.day);
        } else if (methodName.equals("DataQueryByDays")) {
            request.addProperty("meterid", this.meterid);
            request.addProperty("daybegin", this.daybegin);
            request.addProperty("dayend", this.dayend);
        } else if (methodName.equals("MessageQuery")) {
            request.addProperty("equname", this.equname);
            request.addProperty("type", this.type);
            request.addProperty("after", this.after);
        } else if (methodName.equals("MessagePublish")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("msg", this.msg);
            // type must hold a decimal integer here, e.g. "2" is sent as the int 2. A null or
            // non-numeric value throws before the try block, so run() ends without posting any
            // message.
            request.addProperty("type", Integer.parseInt(this.type));
        } else if (methodName.equals("CheckinfoQueryByEqu")) {
            request.addProperty("equname", this.equname);
            request.addProperty("after", this.after);
        } else if (methodName.equals("CheckinfoLog")) {
            request.addProperty("phone", this.phone);
            request.addProperty("location", this.location);
            // The coordinates are sent as strings via concatenation, e.g. lat 39.9 becomes "39.9".
            // Unset coordinates go out as "0.0".
            request.addProperty("lat", "" + this.lat);
            request.addProperty("lon", "" + this.lon);
        } else if (methodName.equals("UserSetPortrait")) {
            request.addProperty("phone", this.phone);
            request.addProperty("portait", this.portait);
        } else if (methodName.equals("UserAddEquWithId") || methodName.equals("UserDelEqu")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("equid", this.equid);
        } else if (methodName.equals("MeterEditInfo")) {
            request.addProperty("phone", this.phone);
            request.addProperty("meterid", this.meterid);
            // The float limits become strings the same way, e.g. 12.5f is sent as "12.5", and an
            // unset limit is sent as "0.0".
            request.addProperty("maxvalue", "" + this.maxvalue);
            request.addProperty("minvalue", "" + this.minvalue);
            request.addProperty("customname", this.customname);
            request.addProperty("metermemo", this.metermemo);
        } else if (methodName.equals("MeterOnOffWithPassword")) {
            request.addProperty("phone", this.phone);
            request.addProperty("meterid", this.meterid);
            // The boolean goes in as a typed property, unlike the numeric fields above, which are
            // converted to strings.
            request.addProperty("onOff", this.onOff);
            request.addProperty("password", this.password);
        } else if (methodName.equals("DataQueryCurrent")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("customname", this.customname);
        } else if (methodName.equals("EquQueryPasswordEncrypt")) {
            request.addProperty("equname", this.equname);
        } else if (methodName.equals("UserEnum")) {
            request.addProperty("equname", this.equname);
        } else if (methodName.equals("UserSetEnabled")) {
            request.addProperty("phone", this.phone);
            // These two methods use the property name equName with a capital N, while the others
            // use equname. The name written here becomes the XML element name.
            request.addProperty("equName", this.equname);
            request.addProperty("enabled", this.enabled);
        } else if (methodName.equals("UserSetAdmin")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equName", this.equname);
            request.addProperty("isAdmin", this.isAdmin);
        } else if (methodName.equals("EquSetPasswordEncrypt")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
            request.addProperty("newpassword", this.newpassword);
            request.addProperty("oldpassword", this.oldpassword);
        } else if (methodName.equals("MessageAttachImage")) {
            request.addProperty("messageid", this.messageid);
            request.addProperty("image", this.image);
        } else if (methodName.equals("MeterEnumDeleted")) {
            request.addProperty("phone", this.phone);
            request.addProperty("equname", this.equname);
        } else if (methodName.equals("MDataQueryByDay")) {
            // Meter ids are gathered into a nested object whose repeated "string" children form an
            // array of up to three entries. Null ids are skipped, so setting only meterid and
            // meterid3 sends two entries. If none are set, an empty meterids element is sent.
            SoapObject meterids = new SoapObject(nameSpace, methodName);
            if (this.meterid != null)
                meterids.addProperty("string", this.meterid);
            if (this.meterid2 != null)
                meterids.addProperty("string", this.meterid2);

            if (this.meterid3 != null)
                meterids.addProperty("string", this.meterid3);

            PropertyInfo pmeterids = new PropertyInfo();
            pmeterids.setName("meterids");
            pmeterids.setValue(meterids);
            request.addProperty(pmeterids);
            request.addProperty("day", this.day);
        } else if (methodName.equals("MDataQueryByDays")) {
            // Same array building as the single-day query, followed by a begin and end day instead
            // of one day.
            SoapObject meterids = new SoapObject(nameSpace, methodName);
            if (this.meterid != null)
                meterids.addProperty("string", this.meterid);
            if (this.meterid2 != null)
                meterids.addProperty("string", this.meterid2);

            if (this.meterid3 != null)
                meterids.addProperty("string", this.meterid3);

            PropertyInfo pmeterids = new PropertyInfo();
            pmeterids.setName("meterids");
            pmeterids.setValue(meterids);
            request.addProperty(pmeterids);
            request.addProperty("daybegin", this.daybegin);
            request.addProperty("dayend", this.dayend);
        } else if (methodName.equals("MeterQuerySubByMeterId")) {
            request.addProperty("phone", this.phone);
            request.addProperty("meterid", this.meterid);
            request.addProperty("type", this.type);
        } else if (methodName.equals("UserResetPassword")) {
            request.addProperty("phone", this.phone);
            request.addProperty("newpassword", this.newpassword);
        }




        // The envelope carries the shared header and the request built above. dotNet mode changes
        // how the body is serialised to suit ASMX services.
        final SoapSerializationEnvelope serliaze = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        serliaze.headerOut = header;

        // 兼容 .NET 的 Web 服务
        serliaze.dotNet = true;
        serliaze.bodyOut = request;
        serliaze.setOutputSoapObject(request);
        // 传输
        HttpTransportSE ht = new HttpTransportSE(endPoint);
        try {
            // 使用Call方法调用WebService
            ht.call(soapAction, serliaze);
            // A fault body only produces a log entry, so the Handler still gets a message but
            // getResult() returns null.
            if (serliaze.bodyIn instanceof SoapFault) {
                Log.i("error", ((SoapFault) serliaze.bodyIn).faultstring);
            } else {
                // Only the first property of the response object is kept, converted to text. A
                // reply with no properties would throw here and be reported through the generic
                // error string below.
                this.result = ((SoapObject) serliaze.bodyIn).getProperty(0).toString();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            this.result = "网络异常";
        } catch (Exception e) {
            e.printStackTrace();
            this.result = "其他异常";
        }
        // The message is sent after every path through the try, so the receiver is notified on
        // success, fault and caught exceptions alike. It is not sent when the parameter parsing
        // before the try throws. The receiver distinguishes this thread's replies by
        // WebConsts.MSG_WHAT.
        Message msg = new Message();
        msg.what = WebConsts.MSG_WHAT;
        msg.obj = this;
        handler.sendMessage(msg);
    }

    /**
     * Meaningful only after run() has finished, i.e. inside the Handler callback.
     */
    public String getResult() {
        return result;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEquname(String equname) {
        this.equname = equname;
    }

    /**
     * Lets the receiver recover which equipment id the call was made with, since the message
     * object is this thread.
     */
    public String getEquid() {
        return equid;
    }

    public void setEquid(String equid) {
        this.equid = equid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNamelike(String namelike) {
        this.namelike = namelike;
    }

    public void setMeterid(String meterid) {
        this.meterid = meterid;
    }

    /**
     * The second and third meter ids are used only by the multi-meter day queries, which drop any
     * left null.
     */
    public void setMeterid2(String meterid2) {
        this.meterid2 = meterid2;
    }

    public void setMeterid3(String meterid3) {
        this.meterid3 = meterid3;
    }

    public void setMetertype(String metertype) {
        this.metertype = metertype;
    }

    public void setOldpassword(String oldpassword) {
        this.oldpassword = oldpassword;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setDaybegin(String daybegin) {
        this.daybegin = daybegin;
    }

    public void setDayend(String dayend) {
        this.dayend = dayend;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setPortait(String portait) {
        this.portait = portait;
    }

    public void setMaxvalue(float maxvalue) {
        this.maxvalue = maxvalue;
    }

    public void setMinvalue(float minvalue) {
        this.minvalue = minvalue;
    }

    public void setCustomname(String customname) {
        this.customname = customname;
    }

    public void setMetermemo(String metermemo) {
        this.metermemo = metermemo;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The value is sent as isAdmin only when the method is UserSetAdmin.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Sent as an int property together with image, and only for MessageAttachImage.
     */
    public void setMessageid(int messageid) {
        this.messageid = messageid;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
