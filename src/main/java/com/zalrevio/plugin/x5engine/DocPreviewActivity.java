/*
 * Shows a local document in a full-screen TBS reader view. Callers build the launch intent with
 * generateIntent. onCreate binds the views, reads the path from the intent and opens the file if
 * the reader accepts its extension; otherwise it logs an error and leaves the container empty. The
 * static newReader and canOpen let other code check support before launching, and the reader is
 * stopped when the activity is destroyed.
 */
package com.zalrevio.plugin.x5engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.L;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

@BindLayout("activity_doc_preview")
public class DocPreviewActivity extends Activity {

    private static final String TAG = "DocPreviewActivity";
    private static final String DOC_PATH = "doc_path";
    @BindView("title") TextView mTitle;
    @BindView("container") LinearLayout mContainer;
    private String docPath;
    private TbsReaderView mTbsReaderView;

    /**
     * The path travels under DOC_PATH, which onCreate reads back.
     */
    public static Intent generateIntent(Context context, String path) {
        Intent intent = new Intent(context, DocPreviewActivity.class);
        intent.putExtra(DOC_PATH, path);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before initView, which uses mTitle and mContainer.
        ViewInjector.inject(this);
        docPath = getIntent().getStringExtra(DOC_PATH);
        initView();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The reader stays null when newReader got none from the SDK.
        if (mTbsReaderView != null){
            mTbsReaderView.onStop();
        }
    }

    @OnClick("back_btn")
    public void onClick(String id){
        onBackPressed();
    }

    @Override public void onBackPressed() {
        // RESULT_OK is returned whether or not the document could be opened.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initView() {
        File file = new File(docPath);
        // Only the file name is shown, so "/sdcard/docs/report.pdf" is titled "report.pdf".
        mTitle.setText(file.getName());

        mTbsReaderView = newReader(this);
        if (canOpen(mTbsReaderView, docPath)){
            // The reader needs a temp directory; the external cache dir can be null, in which case
            // the internal cache is used.
            File tempFile = getExternalCacheDir();
            if (tempFile == null){
                tempFile = getCacheDir();
            }
            Bundle bundle = new Bundle();
            bundle.putString("filePath", docPath);
            bundle.putString("tempPath", tempFile.getPath());
            mTbsReaderView.openFile(bundle);
            // The reader view is added only after openFile and fills the whole container.
            mContainer.addView(mTbsReaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }else {
            L.e(TAG,"不支持打开" + getFileType(docPath) + "类型的文档");
        }

    }

    /**
     * The TBS reader, or null where the SDK gives none (TBS 44286 throws "Current SDK not support
     * TbsReaderView"); canOpen is then false and callers use the system viewer.
     */
    public static TbsReaderView newReader(Context context) {
        try {
            return new TbsReaderView(context, null);
        } catch (RuntimeException | LinkageError e) {
            L.e(TAG, "TbsReaderView unavailable", e);
            return null;
        }
    }

    public static boolean canOpen(TbsReaderView readerView,String docPath){
        String fileType = getFileType(docPath);
        // The null check comes first, so preOpen is never called on a missing reader; support is
        // judged by the extension alone.
        return readerView != null && readerView.preOpen(fileType, false);
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.docx" gives "docx". "README", null or an
     * empty path gives "", and "file." also gives "".
     */
    private static String getFileType(String path) {
        if (TextUtils.isEmpty(path))
            return "";
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > -1) {
            return path.substring(dotIndex + 1);
        } else
            return "";
    }

}
