/*
 * Holds the error body an OAuth server sends back when a token request fails, filled by Jackson
 * data binding. The setters are package-private and annotated with @JsonProperty, so Jackson maps
 * each JSON key onto its field while outside callers see only getters. The nested "context" and
 * "requirements" objects are bound the same way into ErrorContext and Requirements. No value is
 * checked or converted here, and keys missing from the JSON leave their fields null.
 */
package solrafen.clouds.ibm.icos.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * used to hold token error information from the oauth server
 */
public class TokenError {

    /**
     * Null when the error body carried no "context" object.
     */
    public ErrorContext getContext() {
        return mContext;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    public Requirements getRequirements() {
        return mRequirements;
    }

    @JsonProperty("context")
    void setContext(ErrorContext pContext) {
        this.mContext = pContext;
    }

    /**
     * The error code, message and details are kept as the raw strings the server sent.
     */
    @JsonProperty("errorCode")
    void setErrorCode(String pErrorCode) {
        this.mErrorCode = pErrorCode;
    }

    @JsonProperty("errorMessage")
    void setErrorMessage(String pErrorMessage) {
        this.mErrorMessage = pErrorMessage;
    }

    @JsonProperty("errorDetails")
    void setErrorDetails(String pErrorDetails) {
        this.mErrorDetails = pErrorDetails;
    }

    /**
     * Bound from the "requirements" object of the body; null when that key is absent.
     */
    @JsonProperty("requirements")
    void setRequirements(Requirements pRequirements) {
        this.mRequirements = pRequirements;
    }

    /**
     * Written only by the annotated setters during deserialization, so after binding these reflect
     * the server's JSON directly.
     */
    private ErrorContext mContext;
    private String mErrorCode;
    private String mErrorMessage;
    private String mErrorDetails;
    private Requirements mRequirements;

    /**
     * Mirrors the "context" object of the error body; every value, including the start, end and
     * elapsed times, stays a String, so no timestamp or duration parsing happens here.
     */
    static class ErrorContext {

        public String getRequestId() {
            return mRequestId;
        }

        public String getRequestType() {
            return mRequestType;
        }

        public String getUserAgent() {
            return mUserAgent;
        }

        public String getClientIp() {
            return mClientIp;
        }

        public String getInstanceId() {
            return mInstanceId;
        }

        public String getThreadId() {
            return mThreadId;
        }

        public String getHost() {
            return mHost;
        }

        public String getStartTime() {
            return mStartTime;
        }

        public String getEndTime() {
            return mEndTime;
        }

        public String getElapsedTime() {
            return mElapsedTime;
        }

        public String getLocale() {
            return mLocale;
        }

        /**
         * Each setter in this class is annotated with the exact JSON key it receives, so the field
         * names don't have to match the keys.
         */
        @JsonProperty("requestId")
        void setRequestId(String pRequestId) {
            this.mRequestId = pRequestId;
        }

        @JsonProperty("requestType")
        void setRequestType(String pRequestType) {
            this.mRequestType = pRequestType;
        }

        @JsonProperty("userAgent")
        void setUserAgent(String pUserAgent) {
            this.mUserAgent = pUserAgent;
        }

        @JsonProperty("clientIp")
        void setClientIp(String pClientIp) {
            this.mClientIp = pClientIp;
        }

        @JsonProperty("instanceId")
        void setInstanceId(String pInstanceId) {
            this.mInstanceId = pInstanceId;
        }

        @JsonProperty("threadId")
        void setThreadId(String pThreadId) {
            this.mThreadId = pThreadId;
        }

        @JsonProperty("host")
        void setHost(String pHost) {
            this.mHost = pHost;
        }

        @JsonProperty("startTime")
        void setStartTime(String pStartTime) {
            this.mStartTime = pStartTime;
        }

        @JsonProperty("endTime")
        void setEndTime(String pEndTime) {
            this.mEndTime = pEndTime;
        }

        @JsonProperty("elapsedTime")
        void setElapsedTime(String pElapsedTime) {
            this.mElapsedTime = pElapsedTime;
        }

        @JsonProperty("locale")
        void setLocale(String pLocale) {
            this.mLocale = pLocale;
        }

        private String mRequestId;
        private String mRequestType;
        private String mUserAgent;
        private String mClientIp;
        private String mInstanceId;
        private String mThreadId;
        private String mHost;
        private String mStartTime;
        private String mEndTime;
        private String mElapsedTime;
        private String mLocale;
    }

    /**
     * Mirrors the "requirements" object of the error body; its three string values are bound as
     * they arrive, with no checks.
     */
    static class Requirements {

        public String getError() {
            return mError;
        }

        public String getCode() {
            return mCode;
        }

        public String getAuthorizationToken() {
            return mAuthorizationToken;
        }

        /**
         * The key names here are lower camel case like the rest of the body, so a differently
         * spelled key would leave the field null.
         */
        @JsonProperty("error")
        void setError(String pError) {
            this.mError = pError;
        }

        @JsonProperty("code")
        void setCode(String pCode) {
            this.mCode = pCode;
        }

        @JsonProperty("authorizationToken")
        void setAuthorizationToken(String pAuthorizationToken) {
            this.mAuthorizationToken = pAuthorizationToken;
        }

        private String mError;
        private String mCode;
        private String mAuthorizationToken;
    }
}
