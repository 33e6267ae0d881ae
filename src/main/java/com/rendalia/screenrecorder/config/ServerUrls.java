/*
 * Builds HTTPS service URLs from a subdomain and exposes them as constants grouped by feature.
 */
package com.rendalia.screenrecorder.config;

public class ServerUrls {

    public static String buildUrl(String subdomain) {
        return "https://" + subdomain + ".service.example";
    }

    public static final class SttUrls {
        public static final String sttUrl = buildUrl("stt");
    }

    public static final class ImUrls {
        public static final String imUrl = buildUrl("im");
    }

    public static final class FeedbackUrls {
        public static final String sttUrl = buildUrl("stt");

        public static final String feedbackUrl = buildUrl("ufeedback");
    }
}
