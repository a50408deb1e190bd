/*
 * One captured crash as a Gson record with setters only. The JSON keys come from the
 * SerializedName annotations, not from the field names.
 */
package com.zalrevio.plugin.tianyan.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 崩溃信息：捕获时间、异常类型、原因和堆栈
 */
public class CrashInfo {

    @SerializedName("captured_time")
    private long capturedTime;
    @SerializedName("exception_type")
    private String exceptionType;
    @SerializedName("exception_reason")
    private String exceptionReason;
    /**
     * One string per stack frame, in the order the caller passes them. It is written as a JSON
     * array.
     */
    @SerializedName("trace_frames")
    private List<String> traceFrames;

    public void setCapturedTime(long capturedTime) {
        this.capturedTime = capturedTime;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setExceptionReason(String exceptionReason) {
        this.exceptionReason = exceptionReason;
    }

    public void setTraceFrames(List<String> traceFrames) {
        this.traceFrames = traceFrames;
    }
}
