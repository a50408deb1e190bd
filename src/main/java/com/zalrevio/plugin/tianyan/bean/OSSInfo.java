/*
 * The read-only shape of an STS response. It has no setters, constructor or annotations, so only
 * reflective mapping by field name can fill it. Renaming any field, including the snake-case one,
 * breaks the match with the response key.
 */
package com.zalrevio.plugin.tianyan.bean;

/**
 * STS 接口的返回：result/msg，data 为 OSS 临时凭证、endpoint、bucket 和日志目录
 */
public class OSSInfo {
    private boolean result;
    private String msg;
    private DataBean data;

    public boolean isResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private CredentialsBean credentials;
        private String endpoint;
        private String bucket;
        /**
         * The snake-case name must match its response key, and the getter keeps the same spelling.
         */
        private String app_log_oss_path;

        public CredentialsBean getCredentials() {
            return credentials;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getBucket() {
            return bucket;
        }

        public String getApp_log_oss_path() {
            return app_log_oss_path;
        }

        /**
         * Temporary credentials. All four are plain strings, so nothing here checks or refreshes
         * them.
         */
        public static class CredentialsBean {
            private String accessKeyId;
            private String accessKeySecret;
            private String securityToken;
            /**
             * UTC, yyyy-MM-dd'T'HH:mm:ss'Z'
             */
            private String expiration;

            public String getAccessKeyId() {
                return accessKeyId;
            }

            public String getAccessKeySecret() {
                return accessKeySecret;
            }

            public String getSecurityToken() {
                return securityToken;
            }

            /**
             * Returned as the raw string. Turning it into a time is left to the caller.
             */
            public String getExpiration() {
                return expiration;
            }
        }
    }
}
