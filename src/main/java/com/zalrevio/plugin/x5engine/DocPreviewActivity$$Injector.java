/*
 * Binds DocPreviewActivity to its layout by resource name. It sets the content view, assigns the
 * title and container views to the host's package-visible fields, and forwards back button clicks
 * to host.onClick.
 */
package com.zalrevio.plugin.x5engine;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class DocPreviewActivity$$Injector implements Injector<DocPreviewActivity> {
    @Override public void inject(final DocPreviewActivity host, Object source, Finder finder) {
        // The content view is set first so that the views looked up by name below exist.
        host.setContentView(finder.resourceId(source, "activity_doc_preview", "layout"));
        View view;
        view = finder.findView(source, "title");
        host.mTitle = (TextView) view;
        view = finder.findView(source, "container");
        host.mContainer = (LinearLayout) view;
        view = finder.findView(source, "back_btn");
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view){
                // The string passed here matches the @OnClick value on the host method.
                host.onClick("back_btn");
            }
        });
    }
}
