/*
 * A mutable bean for one pay order, with string fields except price, and setters that do no
 * checks. The game fills it before pay. Which fields matter depends on serverInfo, as the class
 * comment says. errorMsg has only a getter here. toString prints the order for logs.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The order the game fills before AllInSDKClient.pay. A non-empty serverInfo means the game
 * server already placed the order; otherwise the SDK places it from the other fields.
 */
public class PayModel {
    private String appId;
    private String channel;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * An int in minor units, so an amount of 6.00 in a currency with 100 minor units is 600.
     */
    private int price;
    private String coinName;
    private String payNotifyUrl;
    private String userIp;
    private String extension;
    private String uid;
    private String orderId;
    private String pointId;
    /**
     * Kept as a String, so the count is not parsed or checked here.
     */
    private String pointCount;
    /**
     * Only emptiness is meant to matter, so "" and null count the same.
     */
    private String serverInfo;
    private String errorMsg;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    /**
     * In the smallest unit of the currency.
     */
    public int getPrice() {
        return price;
    }

    /**
     * Accepts any int, zero and negative values included.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getPointCount() {
        return pointCount;
    }

    public void setPointCount(String pointCount) {
        this.pointCount = pointCount;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    /**
     * Any non-empty value, even " ", counts as an order already placed.
     */
    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Lists every field except errorMsg, in declaration order; null fields print as "null" and the
     * price as its raw int.
     */
    @Override
    public String toString() {
        return "PayModel{appId=" + appId + ", channel=" + channel + ", roleId=" + roleId
                + ", roleName=" + roleName + ", roleLevel=" + roleLevel + ", serverId=" + serverId
                + ", serverName=" + serverName + ", productId=" + productId + ", productName="
                + productName + ", productDesc=" + productDesc + ", price=" + price + ", coinName="
                + coinName + ", payNotifyUrl=" + payNotifyUrl + ", userIp=" + userIp + ", extension="
                + extension + ", uid=" + uid + ", orderId=" + orderId + ", pointId=" + pointId
                + ", pointCount=" + pointCount + ", serverInfo=" + serverInfo + "}";
    }
}
