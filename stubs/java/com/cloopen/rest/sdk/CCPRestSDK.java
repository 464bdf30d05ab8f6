package com.cloopen.rest.sdk;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the Cloopen (容联云通讯) REST SDK: template SMS without network. Once init, the
 * account and the app id are set (non-empty) and the phone has 11 digits, sendTemplateSMS answers
 * statusCode "000000" and writes the message to the log (tag "SMS": phone, template id, datas) so a
 * tester can read the code; otherwise it answers another statusCode with a statusMsg, as the real
 * SDK does.
 */
public class CCPRestSDK {

    private static final String TAG = "SMS";

    private String serverIP;
    private String serverPort;
    private String accountSid;
    private String accountToken;
    private String appId;

    public void init(String serverIP, String serverPort) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
    }

    public void setAccount(String accountSid, String accountToken) {
        this.accountSid = accountSid;
        this.accountToken = accountToken;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public HashMap<String, Object> sendTemplateSMS(String to, String templateId, String[] datas) {
        if (isEmpty(serverIP)) {
            return answer("172004", "IP为空");
        }
        if (!isPort(serverPort)) {
            return answer("172005", "端口错误（小于等于0）");
        }
        if (isEmpty(accountSid)) {
            return answer("172006", "主帐号为空");
        }
        if (isEmpty(accountToken)) {
            return answer("172007", "主帐号令牌为空");
        }
        if (isEmpty(appId)) {
            return answer("172012", "应用ID为空");
        }
        if (isEmpty(templateId)) {
            return answer("172011", "模板ID为空");
        }
        if (to == null || !to.matches("\\d{11}")) {
            return answer("160042", "号码格式有误");
        }
        Log.i(TAG, "to " + to + ", template " + templateId + ", datas " + Arrays.toString(datas));
        return answer("000000", "成功");
    }

    private static HashMap<String, Object> answer(String statusCode, String statusMsg) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("statusCode", statusCode);
        result.put("statusMsg", statusMsg);
        return result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isPort(String port) {
        if (isEmpty(port)) {
            return false;
        }
        try {
            int p = Integer.parseInt(port.trim());
            return p > 0 && p <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
