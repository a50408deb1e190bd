/*
 * Holds display settings for a web view screen (navigation bar, floating return button, progress
 * bar, load-failure view, plugin lists, zoom) and carries them between Android components as a
 * Parcel. WebConfig writes its nested NavBar and UsePlugin through writeParcelable, so each nested
 * class serializes its own fields and is rebuilt by its own CREATOR. In every class the Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and both must change
 * together when a field is added.
 */
package com.zalrevio.library_cordova_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WebConfig implements Parcelable {

    /**
     * Android finds this static field by name when unparceling, so reading a WebConfig from a
     * Parcel or Intent extra ends in the Parcel constructor.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    /**
     * Has no lazy default, so getNavBar returns null until setNavBar runs or a parceled non-null
     * bar is read.
     */
    private NavBar navBar;

    private boolean showFloatReturn;

    /**
     * These defaults only apply to the no-argument constructor; the Parcel constructor overwrites
     * them with whatever was written, including null.
     */
    private String floatReturnColor = "#000000";

    private boolean progressHide = false;

    private String progressColor = "#1CBD27";

    private boolean showLoadFailView;

    /**
     * Stays null until getUsePlugin or setUsePlugin runs; a null value is parceled as null and
     * read back as null.
     */
    private UsePlugin usePlugin;

    private boolean supportZoom;

    public WebConfig() {
    }

    /**
     * Booleans come back from one byte each, where any nonzero value means true.
     */
    protected WebConfig(Parcel in) {
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        showLoadFailView = in.readByte() != 0;
        usePlugin = in.readParcelable(UsePlugin.class.getClassLoader());
        supportZoom = in.readByte() != 0;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    /**
     * Creates and stores an empty UsePlugin on first access, so callers can add plugin ids without
     * a null check and get the same instance on later calls.
     */
    public UsePlugin getUsePlugin() {
        if (usePlugin == null)
            usePlugin = new UsePlugin();
        return usePlugin;
    }

    public void setUsePlugin(UsePlugin usePlugin) {
        this.usePlugin = usePlugin;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean becomes one byte, 1 or 0, and nested objects go through writeParcelable, which
     * also records their class so the reader can locate the matching CREATOR; reordering a line
     * here without the same change in the Parcel constructor shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(navBar, flags);
        dest.writeByte(showFloatReturn ? (byte) 1 : (byte) 0);
        dest.writeString(floatReturnColor);
        dest.writeByte(progressHide ? (byte) 1 : (byte) 0);
        dest.writeString(progressColor);
        dest.writeByte(showLoadFailView ? (byte) 1 : (byte) 0);
        dest.writeParcelable(usePlugin, flags);
        dest.writeByte(supportZoom ? (byte) 1 : (byte) 0);
    }

    public static class NavBar implements Parcelable {

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };

        private String barColor = "#FFFFFF";

        private String barButtonColor = "#7D7D7D";

        private String barTitle = "";

        private String barTitleColor = "#000000";

        /**
         * A plain int with no unit conversion here; it is parceled last, after the four strings.
         */
        private int barFontSize = 18;

        public NavBar() {
        }

        protected NavBar(Parcel in) {
            barColor = in.readString();
            barButtonColor = in.readString();
            barTitle = in.readString();
            barTitleColor = in.readString();
            barFontSize = in.readInt();
        }

        public String getBarColor() {
            return barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
            return barButtonColor;
        }

        public void setBarButtonColor(String barButtonColor) {
            this.barButtonColor = barButtonColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public void setBarTitle(String barTitle) {
            this.barTitle = barTitle;
        }

        public String getBarTitleColor() {
            return barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        public int getBarFontSize() {
            return barFontSize;
        }

        public void setBarFontSize(int barFontSize) {
            this.barFontSize = barFontSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barColor);
            dest.writeString(barButtonColor);
            dest.writeString(barTitle);
            dest.writeString(barTitleColor);
            dest.writeInt(barFontSize);
        }
    }

    public static class UsePlugin implements Parcelable {
        private List<String> pluginIds;
        private List<String> pluginServices;

        /**
         * Returns the stored list itself, creating and keeping an empty ArrayList when the field
         * is null, so a caller's additions change this object.
         */
        public List<String> getPluginIds() {
            if (pluginIds == null)
                pluginIds = new ArrayList<>();
            return pluginIds;
        }

        public void setPluginIds(List<String> pluginIds) {
            this.pluginIds = pluginIds;
        }

        public List<String> getPluginServices() {
            if (pluginServices == null)
                pluginServices = new ArrayList<>();
            return pluginServices;
        }

        public void setPluginServices(List<String> pluginServices) {
            this.pluginServices = pluginServices;
        }

        public UsePlugin() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeStringList records a null list as a null marker and createStringArrayList turns it
         * back into null; the getters then replace it with an empty list on next access.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(this.pluginIds);
            dest.writeStringList(this.pluginServices);
        }

        protected UsePlugin(Parcel in) {
            this.pluginIds = in.createStringArrayList();
            this.pluginServices = in.createStringArrayList();
        }

        public static final Creator<UsePlugin> CREATOR = new Creator<UsePlugin>() {
            @Override
            public UsePlugin createFromParcel(Parcel source) {
                return new UsePlugin(source);
            }

            @Override
            public UsePlugin[] newArray(int size) {
                return new UsePlugin[size];
            }
        };
    }
}
