package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An official account of the tenant. {@link #toString()} gives the JSON text the local store keeps;
 * {@link #parse(String)} reads it back.
 */
public class OfficialAccount {
    private String id;
    private String img;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The account of a JSON object with official_account_id, img, name and type; null without an id. */
    static OfficialAccount parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.has("official_account_id")) {
                return null;
            }
            OfficialAccount account = new OfficialAccount();
            account.id = obj.getString("official_account_id");
            account.img = obj.optString("img", null);
            account.name = obj.optString("name", null);
            account.type = obj.optString("type", null);
            return account;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("official_account_id", id);
            obj.put("img", img);
            obj.put("name", name);
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
