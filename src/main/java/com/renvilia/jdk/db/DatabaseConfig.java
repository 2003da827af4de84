/*
 * Holds the settings for one database connection: URL or JNDI type, credentials, pool size and
 * timeouts, table prefix, schema and a switch that turns pooling off. The all-arguments
 * constructor trims the URL, JNDI type, table prefix and schema and keeps null as null, while the
 * setters store values exactly as given. toString masks the password so the config can be logged.
 */
package com.renvilia.jdk.db;

/**
 * Provides Local configuration to a database.
 */
public class DatabaseConfig {
    private String mUrl; // used when not using jndi
    private String mJndiType;
    private String mUserId;
    private String mPassword;
    /**
     * Limit on connections for this database, as read by getMaxConnections.
     */
    private int mMaxConnections;
    /**
     * Connection timeout in milliseconds, while the pool idle timeout below is in seconds.
     */
    private long mConnectionTimeoutMillis;
    private int mUnusedPoolConnectionTimeoutSeconds; // seconds to wait before removing unused connections from the pool
    private String mTablePrefix;
    private String mSchema; // The schema or null if there isnt one
    private boolean mDisablePooling; // disables connection pooling
    
    /**
     * Leaves every field at its Java default (null, 0 or false) for the setters to fill in.
     */
    public DatabaseConfig() {
    }
    
    /**
     * The trimming here applies only to the URL, JNDI type, table prefix and schema; the user ID
     * and password are kept as passed.
     */
    public DatabaseConfig(
            String url, String jndiType, String userId, String password, int maxConnections,
            long connectionTimeoutMillis, int unusedPoolConnectionTimeoutSeconds, String tablePrefix,
            String schema, boolean disablePooling) {
        mUrl = url == null ? null : url.trim();
        mJndiType = jndiType == null ? null : jndiType.trim();
        mUserId = userId;
        mPassword = password;
        mMaxConnections = maxConnections;
        mConnectionTimeoutMillis = connectionTimeoutMillis;
        mUnusedPoolConnectionTimeoutSeconds = unusedPoolConnectionTimeoutSeconds;
        mTablePrefix = tablePrefix == null ? null : tablePrefix.trim();
        mSchema = schema == null ? null : schema.trim();
        mDisablePooling = disablePooling;
    }
    
    /**
     * Do not use this configuration when using JNDI
     */
    public String getUrl() {
        return mUrl;
    }
    
    /**
     * Stored without trimming, unlike the same value passed to the constructor.
     */
    public void setJndiType(String jndiType) {
        mJndiType = jndiType;
    }
    
    public String getJndiType() {
        return mJndiType;
    }
    
    /**
     * Do not use this configuration when using JNDI
     */
    public void setUrl(String url) {
        mUrl = url;
    }
    
    public String getUserId() {
        return mUserId;
    }
    
    public void setUserId(String userId) {
        mUserId = userId;
    }
    
    public String getPassword() {
        return mPassword;
    }
    
    public void setPassword(String password) {
        mPassword = password;
    }
    
    public int getMaxConnections() {
        return mMaxConnections;
    }
    
    public void setMaxConnections(int maxConnections) {
        mMaxConnections = maxConnections;
    }
    
    public long getConnectionTimeoutMillis() {
        return mConnectionTimeoutMillis;
    }
    
    public void setConnectionTimeoutMillis(long connectionTimeoutMillis) {
        mConnectionTimeoutMillis = connectionTimeoutMillis;
    }
    
    public String getTablePrefix() {
        return mTablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        mTablePrefix = tablePrefix;
    }

    public String getSchema() {
        return mSchema;
    }
    
    public void setSchema(String schema) {
        mSchema = schema;
    }

    public int getUnusedPoolConnectionTimeoutSeconds() {
        return mUnusedPoolConnectionTimeoutSeconds;
    }
    
    public void setUnusedPoolConnectionTimeoutSeconds(int unusedPoolConnectionTimeoutSeconds) {
        mUnusedPoolConnectionTimeoutSeconds = unusedPoolConnectionTimeoutSeconds;
    }
    
    public boolean isDisablePooling() {
        return mDisablePooling;
    }
    
    public void setDisablePooling(boolean disablePooling) {
        mDisablePooling = disablePooling;
    }

    /**
     * The password is printed as a fixed mask and every other field as is, so the result can be
     * logged without showing the password.
     */
    @Override
    public String toString() {
        return "DatabaseConfig [mUrl=" + mUrl + ", mJndiType=" + mJndiType + ", mUserId=" + mUserId
                + ", mPassword=*****, mMaxConnections=" + mMaxConnections + ", mConnectionTimeoutMillis="
                + mConnectionTimeoutMillis + ", mUnusedPoolConnectionTimeoutSeconds="
                + mUnusedPoolConnectionTimeoutSeconds + ", mTablePrefix=" + mTablePrefix + ", mSchema="
                + mSchema + ", mDisablePooling=" + mDisablePooling + "]";
    }
}
