/*
 * Combines a device snapshot and one crash record into one object that Gson serializes for the
 * crash report, with the crash placed under the JSON key "crash".
 */
package com.zalrevio.plugin.tianyan.bean;

import com.google.gson.annotations.SerializedName;

public class ReportInfo extends DeviceInfo {

    @SerializedName("crash")
    private CrashInfo crashInfo;

    /**
     * Copies the device fields one by one.
     */
    public ReportInfo(DeviceInfo info) {
        // Only these twelve fields are carried over from the given DataInfo; the crash record is
        // attached afterwards through setCrashInfo.
        this.setIsRoot(info.getIsRoot());
        this.setCpu(info.getCpu());
        this.setChannel(info.getChannel());
        this.setApplicationId(info.getApplicationId());
        this.setVersion(info.getVersion());
        this.setFrameworkVersion(info.getFrameworkVersion());
        this.setOrientation(info.getOrientation());
        this.setNetwork(info.getNetwork());
        this.setAvailableRam(info.getAvailableRam());
        this.setAvailableRom(info.getAvailableRom());
        this.setManufacturer(info.getManufacturer());
        this.setModel(info.getModel());
    }

    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    public void setCrashInfo(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }
}
