/*
 * Holds the product id and extension of a finished payment and turns them into a JSON object
 * string with the keys product_id and extension.
 */
package com.kwai.opensdk.allin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What AllInPayListener.onPaySuccess hands the game.
 */
public class PayResultModel {
    private String productId;
    private String extension;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Null fields are left out of the JSON, because JSONObject.put removes a key when the value is
     * null. A JSONException is only printed, so a string is always returned, at worst "{}".
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            json.put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
