package com.talmetec.report;

/**
 * The process-wide sender; its app id goes into a topic name. Nothing assigns one yet, so it is 0.
 */
public class ReportSender {
    private static final ReportSender INSTANCE = new ReportSender();
    private int appId;

    public static ReportSender getInstance() {
        return INSTANCE;
    }

    public int getAppId() {
        return appId;
    }
}
