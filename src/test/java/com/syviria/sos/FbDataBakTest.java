/*
 * Checks FbDataBak's save backup. write and read are called with a session number, ask for storage
 * permission when it is not held, and answer onFbDataBakCallbackResult with the result and that
 * session. answerPermissions hands the permission answer to
 * AppActivity.onRequestPermissionsResult, as Android would, and the save file is checked on disk.
 * The static encryptAES, decryptAES and test are also checked.
 */
package com.syviria.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/** The game's script calls FbDataBak's static methods; the user answers the permission request through AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class FbDataBakTest {
    private static final String SAVE = "{\"coins\":5}";
    private AppActivity activity;
    /**
     * The save file that the write test reads back, under external storage.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "fbdata/0f1I2.data");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void writeAsksForPermissionThenEncryptsTheSave() throws Exception {
        FbDataBak.write(1, SAVE);
        // Granting answers true and leaves the file holding text that decryptAES turns back into
        // the save.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("onFbDataBakCallbackResult('{\"result\":true,\"session\":1}')", lastScript());
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals(SAVE, FbDataBak.decryptAES(stored));
    }

    @Test
    public void refusedPermissionAnswersFalseAndEmpty() {
        FbDataBak.write(2, SAVE);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("onFbDataBakCallbackResult('{\"result\":false,\"session\":2}')", lastScript());
        setUp(); // a new activity: the answer above did not pass through Android, which still holds that request
        FbDataBak.read(3);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // A refused read answers an empty string, not false.
        assertEquals("onFbDataBakCallbackResult('{\"result\":\"\",\"session\":3}')", lastScript());
    }

    @Test
    public void readDecryptsTheSave() {
        // Granted in advance, so no request is left to answer before read's result is checked.
        grantPermissions();
        FbDataBak.write(4, SAVE);
        FbDataBak.read(5);
        assertEquals("onFbDataBakCallbackResult('{\"result\":\"{\\'coins\\':5}\",\"session\":5}')", lastScript());
    }

    @Test
    public void readOfAMissingOrEmptyFileAnswersEmpty() throws Exception {
        grantPermissions();
        // With no file yet, the answer is an empty string.
        FbDataBak.read(6);
        assertEquals("onFbDataBakCallbackResult('{\"result\":\"\",\"session\":6}')", lastScript());
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // An existing empty file answers the same.
        FbDataBak.read(7);
        assertEquals("onFbDataBakCallbackResult('{\"result\":\"\",\"session\":7}')", lastScript());
    }

    @Test
    public void encryptsForTheScript() {
        assertEquals("iYGAwmqhEqT4e7KoUQxnQA==", FbDataBak.encryptAES("hello")); // AES-128/ECB/PKCS5, the built-in key
        assertEquals("hello", FbDataBak.decryptAES("iYGAwmqhEqT4e7KoUQxnQA=="));
        // An input that does not decrypt answers an empty string instead of throwing.
        assertEquals("", FbDataBak.decryptAES("bm90IGNpcGhlciB0ZXh0"));
        // test appends _test to its argument.
        assertEquals("a_test", FbDataBak.test("a"));
    }

    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** the user answers the last permission request: Android delivers it to AppActivity.onRequestPermissionsResult */
    private void answerPermissions(int answer) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in the request gets the same answer.
        int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, answer);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
    }

    private static String lastScript() {
        List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // The last script the game received; the log under the bridge's TAG holds them in order.
        return scripts.get(scripts.size() - 1).msg;
    }
}
