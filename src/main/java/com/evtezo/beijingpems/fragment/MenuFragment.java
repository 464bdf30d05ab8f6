/*
 * Builds the personal-centre screen from the shared ManageInstance state: onCreateView reads the
 * phone, guest flag and user to fill in the name, equipment name and avatar. The click handler
 * opens other activities, but in guest mode it blocks every entry except suggestions and logout.
 * Changing the avatar follows one path: the icon click configures the picker and opens
 * ImageGridActivity, onActivityResult shows the first picked image, and userSetPortrait starts an
 * "UserSetPortrait" WebserviceThread. That thread's reply arrives in handler, which stores the
 * uploaded Base64 only on success. MyEquActivity and ChangePassActivity share one request code and
 * are told apart by their result code.
 */
package com.evtezo.beijingpems.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.evtezo.beijingpems.ChangePassActivity;
import com.evtezo.beijingpems.HelpActivity;
import com.evtezo.beijingpems.KeyActivity;
import com.evtezo.beijingpems.MainActivity;
import com.evtezo.beijingpems.ManageActivity;
import com.evtezo.beijingpems.MyEquActivity;
import com.evtezo.beijingpems.MyMsgActivity;
import com.evtezo.beijingpems.PeopleActivity;
import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.SignActivity;
import com.evtezo.beijingpems.SuggestActivity;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.utils.ImgUtils;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.PicassoImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class MenuFragment extends Fragment {
    @BindView(R.id.tv_equname)
    TextView tv_equname;
    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.img_icon)
    CircleImageView imageView;
    View view;

    /**
     * Set once in onCreateView and checked by onClick and initEquName, so a change of the
     * singleton's test flag is not seen until the view is recreated.
     */
    boolean isTest;//是否是虚拟体验状态
    String testPhone;//虚拟体验的手机号

    /**
     * ICON_PICKER marks the image-grid launch. REQUEST_CODE is used for two activities, so
     * CHANGEPASS_RESULT (2) and CHANGE_EQU_RESULT (61) decide what onActivityResult does.
     */
    private final int ICON_PICKER = 100;
    private final int REQUEST_CODE=1;
    private final int CHANGEPASS_RESULT=2;
    private final int CHANGE_EQU_RESULT=61;
    ImagePicker imagePicker;

    String imgPath;
    WebserviceThread thread;
    /**
     * Kept as a field so the handler can save exactly the string that was uploaded once the server
     * accepts it.
     */
    String base64;//上传的图片的字符串
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ButterKnife.bind must run before any bound view is touched; the calls below rely on it.
        view = inflater.inflate(R.layout.frag_menu, null);
        ButterKnife.bind(this,view);

        testPhone=ManageInstance.getInstance().phone;
        isTest=ManageInstance.getInstance().isTest();
        if (ManageInstance.getInstance().user.username!=null){
            tv_name.setText(ManageInstance.getInstance().user.username);
        }
        // Checked after the username, so in guest mode the guest label replaces any stored name.
        if (isTest){
            tv_name.setText("游客");
        }
        initEquName();
        initIcon();
        return view;
    }

    /**
     * 初始化图片选择器
     */
    private void initImagePicker(){
        // The picker is the shared instance, so these settings stay on it after this call. The
        // crop frame is a 600×600 circle, and the saved crop is 100×100.
        imagePicker = ManageInstance.getInstance().imagePicker;
        imagePicker.setImageLoader(new PicassoImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setMultiMode(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);     //保存裁剪的位置
        imagePicker.setStyle(CropImageView.Style.CIRCLE);   //裁剪类型为圆形
        imagePicker.setFocusWidth(600);//focusWidth和focusHeight需要设置成相同的
        imagePicker.setFocusHeight(600);
        imagePicker.setOutPutX(100);    //输出的图片大小，裁剪后的
        imagePicker.setOutPutY(100);
        // The picked image comes back in onActivityResult under ICON_PICKER.
        Intent it=new Intent(getActivity(),ImageGridActivity.class);
        startActivityForResult(it,ICON_PICKER);
    }

    private void initIcon(){
        // user.image holds Base64 text. The view is changed only when it decodes to a bitmap, so
        // otherwise the layout's default image stays.
        String image = ManageInstance.getInstance().user.image;
        Bitmap bitmap = ImgUtils.base64ToBitmap(image);
        if (bitmap!=null){
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Public so it can run again after MyEquActivity returns CHANGE_EQU_RESULT. In guest mode it
     * hides the row instead of filling it.
     */
    public void initEquName(){
        if (isTest){
            setTextViewGone();
        }else {
            tv_equname.setText(ManageInstance.getInstance().user.equname);
        }
    }
    public void setTextViewGone(){
        tv_equname.setVisibility(View.GONE);
    }
    /**
     * Guest cases use return after the toast so no activity starts. tv_suggest and tv_exist have
     * no guest check.
     */
    @OnClick({R.id.tv_equname,R.id.tv_sign,R.id.tv_mymsg,R.id.tv_key,R.id.tv_people,R.id.tv_help,R.id.tv_change_pass,R.id.tv_suggest,R.id.tv_exist,R.id.img_icon})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.tv_equname:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent it=new Intent(getActivity(), MyEquActivity.class);
                // Started for a result so that a returned CHANGE_EQU_RESULT can refresh the
                // equipment name here and in the host.
                startActivityForResult(it,REQUEST_CODE);
                break;
            case R.id.tv_sign:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent=new Intent(getActivity(), SignActivity.class);
                startActivity(intent);
                break;
            case R.id.img_icon:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                initImagePicker();
                break;
            case R.id.tv_mymsg:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent1=new Intent(getActivity(), MyMsgActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_people:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent2=new Intent(getActivity(), PeopleActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_key:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent3=new Intent(getActivity(), KeyActivity.class);
                startActivity(intent3);
                break;
            case R.id.tv_change_pass:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent4=new Intent(getActivity(), ChangePassActivity.class);
                // Shares REQUEST_CODE with MyEquActivity; a CHANGEPASS_RESULT reply closes the
                // host activity.
                startActivityForResult(intent4,REQUEST_CODE);
                break;
            case R.id.tv_help:
                if (isTest){
                    T.showShort(getActivity(),"亲！您当前为虚拟体验状态，无法进入该模块哦！");
                    return;
                }
                Intent intent5=new Intent(getActivity(), HelpActivity.class);
                startActivity(intent5);
                break;
            case R.id.tv_suggest:
                Intent intent6=new Intent(getActivity(), SuggestActivity.class);
                startActivity(intent6);
                break;
            case R.id.tv_exist:
                existLogin();
                break;
        }
    }

    /**
     * 退出登录
     */
    private void existLogin(){
        // Only the positive button logs out; the negative one just dismisses.
        new AlertDialog.Builder(getActivity())
                .setTitle("退出登录").setMessage("确定要退出吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears both the in-memory user and the stored preferences before
                        // launching MainActivity and finishing the host.
                        ManageInstance.getInstance().user=null;
                        UserSharedPreferences usp=new UserSharedPreferences(getActivity());
                        usp.clear();
                        usp.commit();

                        Intent it=new Intent(getActivity(), MainActivity.class);
                        startActivity(it);
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * 提交图片到服务器
     */
    private void userSetPortrait(String imgPath) {
        // The field base64 is set before the thread starts, so the handler later sees the value
        // for this upload.
        Bitmap bitmap=ImgUtils.readBitmap(imgPath);
        base64=ImgUtils.imgToBase64(bitmap);
        thread = new WebserviceThread("UserSetPortrait", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setPortait(base64);
        thread.start();
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what == MSG_WHAT is acted on; any other message to this handler is ignored.
            if (msg.what == WebConsts.MSG_WHAT){
                // Reads from the field thread, which userSetPortrait replaces on each upload, so
                // it gives the latest upload's reply.
                String result=thread.getResult();
                // Null and the two error strings from getResult count as a failed request;
                // anything else is parsed as JSON.
                if ("网络异常".equals(result)|| "其他异常".equals(result) || result==null) {
                    T.showShort(getActivity(), "请求失败，请稍后再试");
                }else {
                    Log.e("result", result);
                    try {
                        JSONObject object=new JSONObject(result);
                        int success=object.getInt("success");
                        // success 0 means accepted. Only then are the preferences and the
                        // singleton's user.image updated, so initIcon shows the new avatar next
                        // time. Any other value, or bad JSON, shows the failure toast.
                        if (success==0){
                            T.showShort(getActivity(),"上传头像成功");
                            UserSharedPreferences usp=new UserSharedPreferences(getActivity());
                            usp.setImage(base64);
                            usp.commit();
                            ManageInstance.getInstance().user.image=base64;
                        }else {
                            T.showShort(getActivity(),"上传头像失败，请稍候再试");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        T.showShort(getActivity(),"上传头像失败，请稍候再试");
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result code is checked before the request code. A RESULT_CODE_ITEMS result
        // for any other request code, or one without data, lands in the "没有数据" branch.
        if (resultCode==ImagePicker.RESULT_CODE_ITEMS){
            if (data!=null && requestCode==ICON_PICKER) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Only the first item is used; multi mode is off, so one image is expected.
                imgPath=images.get(0).path;
                Log.e("path",images.get(0).path);
                // Shows the picked file at 200×200 straight away, before the upload reply arrives.
                ManageInstance.getInstance().imagePicker.getImageLoader().displayImage(getActivity(), imgPath, imageView, 200, 200);
                userSetPortrait(imgPath);
            }else {
                T.showShort(getActivity(),"没有数据");
            }
        }

        // Checked independently of the picker branch above, so each result code is tested on every
        // call.
        if (requestCode==REQUEST_CODE && resultCode==CHANGEPASS_RESULT){
            getActivity().finish();
        }

        if (requestCode==REQUEST_CODE && resultCode==CHANGE_EQU_RESULT){
            initEquName();
            // The cast requires the host to be ManageActivity; it then refreshes its own equipment
            // name and weather.
            ManageActivity activity=(ManageActivity)getActivity();
            activity.setEquname();
            activity.setWeather();
        }
    }
}
