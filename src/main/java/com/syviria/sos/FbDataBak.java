/*
 * Stores one string in a file under the SD card directory, AES-encrypted and Base64-encoded, and
 * reads it back. Every outcome goes to script as JSON tagged with a session number. The static
 * write and read methods work through the instance the constructor saved in s_FbDataBak, so an
 * instance must exist first. Each installs a CheckPermissionCallback on that instance and then
 * runs checkPermission. The callback fires at once when both storage permissions are already held
 * or the platform is older than Android 6.0; otherwise it fires from
 * onRequestPermissionsResult_FbDataBak after the system dialog.
 */
package com.syviria.sos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syviria.myTools.Convert.ConvertUtils;
import com.syviria.myTools.Encrypt.EncryptUtils;
import com.syviria.myTools.io.IoUtils;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Utils;

public class FbDataBak{
    public static String TAG = "FbDataBak";

    /** ---------- ---------- 加密相关api begin ---------- ----------*/
    // AES加密
    private static final String keyAES = "12345678901234561234567890123456";
    /**
     * The key bytes are parsed from hex once, when the class loads, and encryptAES and decryptAES
     * share them. Both must use the same key and ECB/PKCS5 transformation for read to recover what
     * write stored.
     */
    private static byte[] bytesKeyAES = ConvertUtils.hexString2Bytes(keyAES);
    /**
     * Returns Base64 text of the ciphertext. Any exception yields "" instead of propagating.
     */
    public static String encryptAES(String plainText) {
        Log.i(TAG, "encryptAES");
        try{
            String result = ConvertUtils.base64Encode2String(
                    EncryptUtils.encryptAES(
                            ConvertUtils.string2Bytes(plainText),
                            bytesKeyAES,
                            "AES/ECB/PKCS5Padding",
                            null)
            );
            Log.i(TAG, "encryptAES done: "+result);
            return result;
        }catch (Exception e){
            return "";
        }
    }
    /**
     * Reverses encryptAES by Base64-decoding, decrypting, then converting the bytes to a string.
     * Bad Base64, a wrong key or bad padding each return "".
     */
    public static String decryptAES(String cipherText) {
        Log.i(TAG, "decryptAES: "+cipherText);
        try{
            byte[] encryptBytes = ConvertUtils.base64Decode(cipherText);
            String result = ConvertUtils.bytes2String(
                    EncryptUtils.decryptAES(
                            encryptBytes,
                            bytesKeyAES,
                            "AES/ECB/PKCS5Padding",
                            null)
            );
            Log.i(TAG, "decryptAES done");
            return result;
        }catch (Exception e){
            return "";
        }
    }

    public static String test(String a){
        Log.i(TAG, "test: "+a);
        return a+"_test";
    }
    /** ---------- ---------- 加密相关api end ---------- ----------*/

    /** ---------- ---------- FbDataBak api begin ---------- ----------*/
    public static String CALLBACK_NAME = "onFbDataBakCallbackResult";
    /**
     * Holds the most recently constructed instance; a later construction replaces it.
     */
    static FbDataBak s_FbDataBak = null;
    /**
     * Appended to IoUtils.getSdcardDir(), so read and write resolve to the same file.
     */
    static String fbDataFilePath = "/fbdata/0f1I2.data";
    private AppActivity activity;
    /**
     * Only one callback is held at a time. Each write or read replaces it just before running
     * checkPermission.
     */
    private CheckPermissionCallback checkPermissionCallback;
    public FbDataBak(AppActivity activity){
        this.activity = activity;
        s_FbDataBak = this;//单例
    }
    public void checkPermission(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isReadPermission = false;
            if (ContextCompat.checkSelfPermission(this.activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "checkPermission: 已经有了外部存储读权限");
                isReadPermission = true;
            } else {
                Log.i(TAG, "checkPermission: 需要请求外部存储读权限 ");
            }

            boolean isWritePermission = false;
            if (ContextCompat.checkSelfPermission(this.activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "checkPermission: 已经有了外部存储写权限");
                isWritePermission = true;
            } else {
                Log.i(TAG, "checkPermission: 需要请求外部存储写权限 ");
            }

            // The count is reset, then set to the number of permissions actually requested. This
            // lets onRequestPermissionsResult_FbDataBak check that the reply covers the whole
            // request.
            this.reqPermissionCount = 0;
            if (isReadPermission && isWritePermission) {

                this.checkPermissionCallback.onResult(true);

            } else {
                String [] permissions;
                // Only missing permissions are requested: holding read asks for write only,
                // holding write asks for read only, and holding neither asks for both (count 2).
                if (isReadPermission){
                    permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                    this.reqPermissionCount = permissions.length;
                    ActivityCompat.requestPermissions(this.activity, permissions, REQUEST_PERMISSIONS);
                }else if(isWritePermission){
                    permissions = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                    this.reqPermissionCount = permissions.length;
                    ActivityCompat.requestPermissions(this.activity, permissions, REQUEST_PERMISSIONS);
                }else{
                    permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                    this.reqPermissionCount = permissions.length;
                    ActivityCompat.requestPermissions(this.activity, permissions, REQUEST_PERMISSIONS);
                }
            }
        } else {
            Log.i(TAG, "checkPermission: Android6.0- 不处理权限");
            //Android6.0- 不处理权限
            this.checkPermissionCallback.onResult(true);

        }
    }

    /**
     * Request code passed to requestPermissions; results arriving with any other code are ignored.
     */
    private int REQUEST_PERMISSIONS = 100;
    private int reqPermissionCount = 0;
    public void onRequestPermissionsResult_FbDataBak(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (requestCode == REQUEST_PERMISSIONS) {
                // The array must be non-empty and every entry granted. For example, grants
                // [GRANTED, DENIED] give false, and an empty array also gives false.
                boolean isGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    isGranted = isGranted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
                // The returned permission count must also match reqPermissionCount; e.g. if 2 were
                // requested but 1 came back, the result is false.
                if (isGranted && this.reqPermissionCount == permissions.length) {
                    Log.i(TAG, "onRequestPermissionsResult_FbDataBak: 申请权限成功");
                    this.checkPermissionCallback.onResult(true);
                } else {
                    Log.i(TAG, "onRequestPermissionsResult_FbDataBak: 用户拒绝权限");
                    // permission denied!
                    this.checkPermissionCallback.onResult(false);
                }
            }
        }catch (Exception e){
            // Any exception here is only logged and the callback is not run, so script gets no
            // answer for that session.
            Log.e(TAG, "onRequestPermissionsResult_FbDataBak: ",e);
        }
    }

    /**
     * Wraps the result as a map with session and result keys, converts it with Utils.map2json and
     * sends it to CALLBACK_NAME. The session number lets script match each reply to its call.
     */
    static <T> void callbackResult(int session ,T result){
        Map<String,Object> map = new HashMap<>();
        map.put("session",session);
        map.put("result",result);
        String json = Utils.map2json(map);
        Utils.onNativeCallScript(CALLBACK_NAME,json);
    }

    static void write(final int session, final String data) {
        Log.i(TAG, "write => sessionid:" +session);

        s_FbDataBak.checkPermissionCallback = new CheckPermissionCallback(){
            @Override
            void onResult(boolean isGranted) {
                if (isGranted) {
                    Log.i(TAG, "onResult: 获取写权限成功了");

                    final String filePath = IoUtils.getSdcardDir() + fbDataFilePath;
                    Log.i(TAG, "onResult: 文件写入位置:" + filePath);
                    // Because of short-circuiting, mkdirp runs only when the file does not yet
                    // exist. If both calls are false, script is sent false and nothing is written.
                    if (IoUtils.exists(filePath) || IoUtils.mkdirp(filePath)) {
                        // The stored text is the encrypted Base64 form; true is sent once
                        // writeString returns.
                        IoUtils.writeString(filePath, FbDataBak.encryptAES(data));
                        FbDataBak.callbackResult(session,true);
                    }else{
                        FbDataBak.callbackResult(session,false);
                    }

                }else{
                    Log.i(TAG, "onResult: 申请写权限失败了");
                    FbDataBak.callbackResult(session,false);
                }
            }
        };

        s_FbDataBak.checkPermission();
    }

    static void read(final int session) {
        Log.i(TAG, "read => sessionid:" +session);

        s_FbDataBak.checkPermissionCallback = new CheckPermissionCallback(){
            @Override
            void onResult(boolean isGranted) {
                if (isGranted) {
                    Log.i(TAG, "onResult: 获取读权限成功了");
                    final String filePath = IoUtils.getSdcardDir() + fbDataFilePath;

                    if (IoUtils.exists(filePath)) {
                        String data = IoUtils.readString(filePath);
                        // Null or empty content, a missing file and a denied permission all answer
                        // with "", so script sees the same value in each case.
                        if (data != null && !data.equals("")) {
                            data = FbDataBak.decryptAES(data);
                            // Every double quote becomes a single quote after decryption, so the
                            // text script receives differs from what write stored whenever that
                            // text contained double quotes.
                            data = data.replace("\"", "'");
                            Log.i(TAG, "read.onResult: 解码成功了");
                            FbDataBak.callbackResult(session,data);
                        }else{//文件空
                            FbDataBak.callbackResult(session,"");
                        }
                    }else{//文件不存在
                        FbDataBak.callbackResult(session,"");
                    }
                }else{
                    Log.i(TAG, "onResult: 申请读权限失败了");
                    FbDataBak.callbackResult(session,"");
                }
            }
        };
        s_FbDataBak.checkPermission();

    }
/** ---------- ---------- FbDataBak api end ---------- ----------*/

}
