/*
 * Process-wide holder for the logged-in phone and User, a table from meter type codes to display
 * names, and the ImagePicker instance. getInstance creates the single object lazily; its unlocked
 * null check is repeated inside the synchronized initInstance.
 */
package com.evtezo.beijingpems.instance;

import static com.evtezo.beijingpems.utils.WebConsts.COP_ID;
import static com.evtezo.beijingpems.utils.WebConsts.DIANLIANG_ID;
import static com.evtezo.beijingpems.utils.WebConsts.KAIGUAN_ID;
import static com.evtezo.beijingpems.utils.WebConsts.LENGLIANG_ID;
import static com.evtezo.beijingpems.utils.WebConsts.LIULIANG_ID;
import static com.evtezo.beijingpems.utils.WebConsts.PHONE;
import static com.evtezo.beijingpems.utils.WebConsts.RELIANG_ID;
import static com.evtezo.beijingpems.utils.WebConsts.SHIDU_ID;
import static com.evtezo.beijingpems.utils.WebConsts.WENDU_ID;

import com.lzy.imagepicker.ImagePicker;
import com.evtezo.beijingpems.pojo.User;

import java.util.Map;
import java.util.TreeMap;

public class ManageInstance {

    private ManageInstance() {
        // Field initializers run before this body, so typeMap already exists; each ID must parse
        // as a decimal integer or construction throws, and the TreeMap iterates keys ascending,
        // 111 first and 2001 last.
        typeMap.put(Integer.parseInt(DIANLIANG_ID), "电量");
        typeMap.put(Integer.parseInt(LIULIANG_ID), "流量");
        typeMap.put(Integer.parseInt(LENGLIANG_ID), "冷量");
        typeMap.put(Integer.parseInt(RELIANG_ID), "热量");
        typeMap.put(Integer.parseInt(WENDU_ID), "温度");
        typeMap.put(Integer.parseInt(SHIDU_ID), "湿度");
        typeMap.put(Integer.parseInt(COP_ID), "COP");
        typeMap.put(Integer.parseInt(KAIGUAN_ID), "远程控制");

        imagePicker = ImagePicker.getInstance();
    }

    public static ManageInstance getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    private static ManageInstance instance = null;
    /**
     * Re-checking under the lock means two callers that both saw null in getInstance still share
     * one object.
     */
    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new ManageInstance();
        }
    }

    public boolean isTest() {
        // False while phone is unset; true only for the test account number.
        return phone != null && phone.equals(PHONE);
    }

    public String phone;
    public User user;
    // 计量类型编号与名称
    public Map<Integer, String> typeMap = new TreeMap<>();
    public ImagePicker imagePicker;
}
