package com.evtezo.beijingpems.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evtezo.beijingpems.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of screens that need the location: on resume it asks for the permissions not yet granted,
 * once per resume cycle (the permission dialog itself pauses and resumes the activity).
 */
public class CheckPermissionsActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 0;

    protected String[] needPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * True until the permissions have been asked for in this cycle.
     */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedCheck) {
            checkPermissions(needPermissions);
        }
    }

    private void checkPermissions(String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.size() > 0) {
            isNeedCheck = false;
            ActivityCompat.requestPermissions(this, denied.toArray(new String[denied.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    T.showShort(this, "打卡需要定位权限，请在设置中允许");
                    break;
                }
            }
        }
    }

    /**
     * The permission dialog only pauses the screen; once the screen was left (stopped), the next
     * resume asks again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isNeedCheck = true;
    }
}
