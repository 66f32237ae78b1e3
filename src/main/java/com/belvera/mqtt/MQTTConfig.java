/*
 * Plain mutable holder for the broker address and port, client id, optional credentials and the
 * topics to subscribe to. Callers fill it through setters before handing it to the MQTT engine.
 */
package com.belvera.mqtt;

public class MQTTConfig {

    private String brokerAddress;
    private int brokerPort;
    private String id;
    private String username;
    private String password;
    /**
     * Starts as an empty array, so getTopicFilter returns a non-null array unless a caller sets
     * null.
     */
    private String[] topicFilter = new String[0];

    public MQTTConfig() {
    }

    public String getBrokerAddress() {
        return brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        this.brokerAddress = brokerAddress;
    }

    public int getBrokerPort() {
        return brokerPort;
    }

    public void setBrokerPort(int brokerPort) {
        this.brokerPort = brokerPort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String[] getTopicFilter() {
        return topicFilter;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getTopicFilter.
     */
    public void setTopicFilter(String[] topicFilter) {
        this.topicFilter = topicFilter;
    }
}
