/*
 * Lets the web layer read and toggle the X5 engine setting kept in AppPrefs, and preview
 * documents. onExecute maps the action name to the Action enum and returns false for unknown
 * names. openDocument either launches DocPreviewActivity, whose outcome arrives in
 * onActivityResult under X5_READ_CODE and is reported on the callback kept open, or hands the file
 * to the system chooser when the reader cannot open it. initialize must run first because every
 * preference action reads mAppPrefs.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.x5engine.DocPreviewActivity;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 使用腾讯x5内核预览文档
 */
public class MX5Helper extends BaseCordovaPlugin {

    /**
     * Request code that ties the document-preview launch to its onActivityResult reply.
     */
    private static final int X5_READ_CODE = 10102;

    enum Action {
        /**
         * Constant names must equal the JavaScript action strings exactly, since valueOf is
         * case-sensitive.
         */
        isX5Install, useX5Engine, isX5Open, openDocument
    }

    private AppPrefs mAppPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mAppPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String actionName, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action action;
        try {
            action = Action.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        switch (action) {
            case isX5Install:
                // Replies 1 or 0 rather than a boolean.
                if (mAppPrefs.isX5Install()) {
                    callback.success(1);
                } else {
                    callback.success(0);
                }
                break;
            case isX5Open:
                if (mAppPrefs.isUseX5Engine()) {
                    callback.success(1);
                } else {
                    callback.success(0);
                }
                break;
            case useX5Engine:
                try {
                    // Both arguments default to true, so an empty call enables X5 and shows the
                    // dialog; the preference is saved and the callback answered before the dialog
                    // appears, and the change applies after a restart.
                    boolean useX5 = args.optBoolean(0, true);
                    boolean showDialog = args.optBoolean(1, true);
                    mAppPrefs.setUseX5Engine(useX5);
                    String message = (useX5 ? "已启用" : "已关闭") + "X5内核，需重启APP后生效";
                    callback.success(message);
                    if (showDialog) {
                        new AlertDialog.Builder(activity)
                                .setMessage(message + "，点击关闭按钮关闭应用")
                                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishing the activity, killing the process and calling
                                        // System.exit end the app, so the next launch starts with
                                        // the new setting.
                                        try {
                                            activity.finish();
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                } catch (Exception e) {
                    callback.error(e.toString());
                }
                break;
            case openDocument:
                // getString throws when the path argument is missing, and that JSONException
                // leaves onExecute instead of reaching callback.error.
                String filePath = FileUtils.getAbsolutePath(args.getString(0));
                File docFile = new File(filePath);
                if (!docFile.exists()) {
                    callback.error(-1, "文档不存在");
                    return true;
                }
                // 判断是否支持X5内核加载 . 不支持则直接使用系统自带能打开的方式打开
                TbsReaderView readerView = DocPreviewActivity.newReader(activity);
                // When the reader cannot open the file, the system chooser is used and 1 is sent
                // at once, with no later result.
                if (!DocPreviewActivity.canOpen(readerView, filePath)) {
                    callSysOpenDoc(docFile);
                    callback.success(1);
                    return true;
                }
                Intent intent = DocPreviewActivity.generateIntent(activity, filePath);
                cordova.startActivityForResult(this, intent, X5_READ_CODE);
                // The callback stays open so onActivityResult can later send 2 on RESULT_OK or
                // error -2 otherwise; this first 1 only means the preview was launched.
                callback.keep(true).success(1);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == X5_READ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                callback.keep(true).success(2);
            } else {
                callback.error(-2, "打开失败");
            }
        }
    }

    private void callSysOpenDoc(File file) {
        String fileName = file.getPath();
        String type = "text/plain";
        // The MIME type comes from the name's ending, case-sensitive and defaulting to text/plain;
        // the pdf test has no dot, so a name such as "notes_pdf" also maps to application/pdf.
        if (fileName.endsWith(".doc")) {
            type = "application/msword";
        } else if (fileName.endsWith(".docx")) {
            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (fileName.endsWith(".ppt")) {
            type = "application/vnd.ms-powerpoint";
        } else if (fileName.endsWith(".pptx")) {
            type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (fileName.endsWith(".xls")) {
            type = "application/vnd.ms-excel";
        } else if (fileName.endsWith(".xlsx")) {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (fileName.endsWith("pdf")) {
            type = "application/pdf";
        }
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK and the read-URI grant let the chosen app open the content URI from
        // FileManager.getUriForFile; the chooser lets the user pick the viewer.
        openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openFileIntent.setDataAndType(FileManager.getUriForFile(activity, file), type);
        activity.startActivity(Intent.createChooser(openFileIntent, "打开文档"));
    }
}
