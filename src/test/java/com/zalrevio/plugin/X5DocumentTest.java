/*
 * Robolectric tests for the MX5Helper plugin and for DocPreviewActivity. Each plugin test starts a
 * DaemonActivity with AppHost.start, looks the plugin up by name and calls its actions through
 * AppHost.call, then reads the answer from the returned Page. The tests cover the X5 status
 * queries before and after useX5Engine, openDocument on a missing file and on existing .doc and
 * .docx files, and the preview screen's title and back button.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.x5engine.DocPreviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class X5DocumentTest {

    @Test
    public void useX5EngineIsKeptAndShown() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        MX5Helper x5 = AppHost.plugin(daemon, "MX5Helper");
        // On a fresh app both status queries answer "0", so the later "1" can only come from the
        // useX5Engine call.
        assertEquals("0", AppHost.call(x5, "isX5Install").message());
        assertEquals("0", AppHost.call(x5, "isX5Open").message());

        // The message is compared word for word, so any change to the plugin's notice text fails
        // this assert.
        assertEquals("已启用X5内核，需重启APP后生效", AppHost.call(x5, "useX5Engine", true).message());
        // getLatestDialog gives the most recent dialog of this run, so useX5Engine must have shown
        // one that is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1", AppHost.call(x5, "isX5Open").message());
    }

    @Test
    public void openDocumentNeedsTheFileThenStartsAViewer() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        MX5Helper x5 = AppHost.plugin(daemon, "MX5Helper");
        // A relative path to a file that does not exist gives a failed page whose message is JSON
        // carrying code -1.
        AppHost.Page missing = AppHost.call(x5, "openDocument", "docs/none.doc");
        assertFalse(missing.ok());
        assertEquals(-1, new JSONObject(missing.message()).getInt("code"));

        File doc = new File(daemon.getFilesDir(), "report.doc");
        try (FileWriter writer = new FileWriter(doc)) {
            writer.write("doc");
        }
        // Clears starts queued earlier, such as during app startup, so the next
        // getNextStartedActivity returns the chooser from this call.
        shadowOf(daemon).clearNextStartedActivities();
        assertEquals("1", AppHost.call(x5, "openDocument", "file://" + doc.getPath()).message());
        Intent started = shadowOf(daemon).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent view = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/msword", view.getType());
        // Only the scheme is checked: the viewer is handed a content URI, not the file path.
        assertEquals("content", view.getData().getScheme());

        File docx = new File(daemon.getFilesDir(), "report.docx");
        assertTrue(docx.createNewFile());
        AppHost.call(x5, "openDocument", docx.getPath());
        view = shadowOf(daemon).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
    }

    @Test
    public void docPreviewShowsTheNameAndBackReturnsOk() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File doc = new File(host.getFilesDir(), "plan.docx");
        // The file is never created, because the preview only needs the name taken from the path.
        Intent intent = DocPreviewActivity.generateIntent(host, doc.getPath());
        DocPreviewActivity preview = Robolectric.buildActivity(DocPreviewActivity.class, intent).setup().get();
        // The views are found by resource name in the app's package rather than through a
        // generated id constant.
        TextView title = preview.findViewById(preview.getResources().getIdentifier("title", "id", preview.getPackageName()));
        assertEquals("plan.docx", title.getText().toString());

        preview.findViewById(preview.getResources().getIdentifier("back_btn", "id", preview.getPackageName())).performClick();
        // Back must both finish the activity and set RESULT_OK.
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }
}
