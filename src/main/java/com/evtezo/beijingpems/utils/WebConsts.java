/*
 * Shared constants for the web service client: remote method names passed to WebserviceThread, the
 * reply message code, test account values, message and meter type codes, and helpers that format
 * the current date. The date helpers build a new SimpleDateFormat on each call, since one instance
 * is not safe to share between threads, and format in the device's default time zone.
 */
package com.evtezo.beijingpems.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebConsts {

    /**
     * The what value of the message a WebserviceThread sends when its request is done.
     */
    public static final int MSG_WHAT = 0x123;
    // 测试账号
    public static final String PHONE = "13000000000";
    public static final String PASSWORD = "YOUR_TEST_PASSWORD";
    public static final String USERNAME = "游客";

    /**
     * 用户请求方法
     */
    // 用户添加设备
    public final static String USERADDEQU = "UserAddEquWithId";
    // 登陆
    public final static String USERLOGIN = "UserLogin";
    // 用户注册
    public final static String USERREGISTER = "UserRegisterWithId";
    // 获得督导人员
    public final static String UserQuerySupport = "UserQuerySupport";
    // 重置密码
    public final static String UserResetPassword = "UserResetPassword";
    // 用户枚举
    public final static String USERENUM = "UserEnum";
    // 用户查询设备
    public final static String USERQUERYEQU = "UserQueryEqu";
    // 用户删除设备
    public final static String USERDELEQU = "UserDelEqu";
    // 修改密码
    public final static String USERCHANGEPASSWORD = "UserChangePassword";
    // 设置管理员
    public final static String USERSETADMIN = "UserSetAdmin";
    // 设置启用
    public final static String USERSETENABLED = "UserSetEnabled";
    // 设置头像
    public final static String USERSETPORTRAIT = "UserSetPortrait";

    /**
     * 设备请求方法
     */
    // 添加计量表
    public final static String METERADD = "MeterAdd";
    // 重新添加计量表
    public final static String MeterReAdd = "MeterReAdd";
    // 删除计量表
    public final static String METERDEL = "MeterDel";
    // 查询计量表
    public final static String METERQUERY = "MeterQuery";
    // 查询子计量表信息
    public final static String MeterQuerySubByMeterId = "MeterQuerySubByMeterId";
    // 查询了某一类型的计量表
    public final static String METERQUERYWITHTYPE = "MeterQueryWithType";
    // 计量表枚举已删除的所有计量表
    public final static String METERENUMDELETED = "MeterEnumDeleted";
    // 计量表枚举
    public final static String METERENUM = "MeterEnum";
    // 编辑计量表
    public final static String METEREDITINFO = "MeterEditInfo";

    /**
     * 设备密码操作
     */
    // 密码查询
    public final static String EQUQUERYPASSWORD = "EquQueryPasswordEncrypt";
    // 密码设置
    public final static String EQUSETPASSWORD = "EquSetPasswordEncrypt";

    /**
     * 数据请求方法
     */
    // 计量表当前数据查询
    public final static String DATAQUERYCURRENT = "DataQueryCurrent";
    // 计量表历史数据查询
    public final static String DATAQUERYBYDAYS = "DataQueryByDays";
    // 按日数据查询
    public final static String DATAQUERYBYDAY = "DataQueryByDay";
    // 小时数据查询
    public final static String MDataQueryByDay = "MDataQueryByDay";
    // 每日数据查询
    public final static String MDataQueryByDays = "MDataQueryByDays";
    // 继电器开关
    public final static String METERONOFF = "MeterOnOffWithPassword";

    /**
     * 消息请求方法
     */
    //  消息附件图片上传
    public final static String MESSAGEATTACHIMAGE = "MessageAttachImage";
    // 消息发布
    public final static String MESSAGEPUBLISH = "MessagePublish";
    // 消息查询
    public final static String MESSAGEQUERY = "MessageQuery";

    /**
     * Message type codes, kept as strings like the patrol types below.
     */
    public final static String MYMSG_TYPE = "4";
    public final static String FANKUI_TYPE = "4";
    public final static String HELP_TYPE = "5";
    /**
     * 打卡请求方法
     */
    // 打卡模块
    public final static String CHECKINFOLOG = "CheckinfoLog";
    // 按设备查询打卡记录
    public final static String CHECKINFOQUERYBYEQU = "CheckinfoQueryByEqu";

    /**
     * Message types of the patrol screen's left, middle and right tabs.
     */
    public static final String XUNJIAN_LEFT = "1";
    public static final String XUNJIAN_MIDDLE = "2";
    /**
     * RightFragment sends this type with its message queries.
     */
    public static final String XUNJIAN_RIGHT = "3";

    public static final String EQUNAME = "天津工业大学冷冻站D区设备站";

    // 主页值类型
    public static final String DIANLIANG_ID = "111";
    /**
     * ManageInstance parses each of these IDs with Integer.parseInt as a typeMap key, so they must
     * stay decimal integers.
     */
    public static final String LIULIANG_ID = "411";
    public static final String LENGLIANG_ID = "412";
    public static final String RELIANG_ID = "413";
    public static final String WENDU_ID = "431";
    public static final String SHIDU_ID = "456";
    public static final String COP_ID = "999";
    public static final String KAIGUAN_ID = "2001";


    /**
     * Notice text telling the user that trial mode cannot open this module.
     */
    public static final String TIPS = "亲！您当前为虚拟体验状态，无法进入该模块哦！";


    /**
     * 静态方法
     */
    public static String getDate() {
        // Four-digit year with zero-padded month and day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return sdf.format(date);
    }

    public static String getDateTime() {
        // Appends T00:00:00, giving midnight at the start of the current day as
        // yyyy-MM-ddT00:00:00; RightFragment uses it as the lower bound of its query.
        return getDate() + "T00:00:00";
    }

    public static String getMonth() {
        // Year and month only, as yyyy-MM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        Date date = new Date();
        return sdf.format(date);
    }

}
