/*
 * Device and app facts as a Gson bean. Each field is written under the name in its SerializedName
 * annotation, not under its Java name. Renaming a field therefore leaves the JSON unchanged, while
 * editing an annotation changes the key that readers see. The getters and setters only store and
 * return values and do no checks or conversion.
 */
package com.zalrevio.plugin.tianyan.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 设备基础信息，JSON 名与 getBasicInformation 返回的键相同（内存、存储单位 MB）
 */
public class DeviceInfo {

    /**
     * An int, not a boolean, so it is written as a JSON number. The values it takes are decided by
     * whoever calls setIsRoot.
     */
    @SerializedName("m_is_root")
    private int isRoot;
    /**
     * Free text. No format is imposed here on the architecture list.
     */
    @SerializedName("m_cpu_architectures")
    private String cpu;
    @SerializedName("m_app_channel")
    private String channel;
    @SerializedName("m_app_id")
    private String applicationId;
    @SerializedName("m_app_version")
    private String version;
    @SerializedName("m_app_framework_version")
    private String frameworkVersion;
    /**
     * A string rather than an enum, so whatever the caller sets is written as it is.
     */
    @SerializedName("device_orientation")
    private String orientation;
    @SerializedName("network")
    private String network;
    /**
     * A plain long with no conversion in this class. The caller must scale the value to the
     * documented unit before setAvailableRam, and the same holds for availableRom.
     */
    @SerializedName("m_available_ram")
    private long availableRam;
    @SerializedName("m_available_rom")
    private long availableRom;
    /**
     * The manufacturer and model go under device_ keys rather than the m_ prefix used for the app
     * and memory fields. This matters only to readers of the JSON.
     */
    @SerializedName("device_manufacturer")
    private String manufacturer;
    @SerializedName("device_model")
    private String model;

    public int getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(int isRoot) {
        this.isRoot = isRoot;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public long getAvailableRam() {
        return availableRam;
    }

    public void setAvailableRam(long availableRam) {
        this.availableRam = availableRam;
    }

    public long getAvailableRom() {
        return availableRom;
    }

    public void setAvailableRom(long availableRom) {
        this.availableRom = availableRom;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
