/*
 * Turns the app server's JSON answer into an id, name and avatar, and reports every failure as a
 * null result rather than an exception. A user counts as usable only when the id is non-empty.
 */
package com.jallatro.singlegamepay.sdk_360;

import android.text.TextUtils;

import org.json.JSONObject;

public class QihooUserInfo {
    private String id;
    private String name;
    private String avatar;

    /** The app server's answer, {"error_code":0,"data":{"id":…,"name":…,"avatar":…}}; null for an error or unreadable one. */
    public static QihooUserInfo parseJson(String data) {
        try {
            JSONObject jsonRes = new JSONObject(data);
            // A missing error_code reads as -1, so an answer without one is rejected like an
            // error.
            if (jsonRes.optInt("error_code", -1) != 0) {
                return null;
            }
            JSONObject jsonData = jsonRes.getJSONObject("data");
            QihooUserInfo info = new QihooUserInfo();
            // optString gives "" for a missing key, so an answer without an id still parses, but
            // isValid is then false.
            info.id = jsonData.optString("id");
            info.name = jsonData.optString("name");
            info.avatar = jsonData.optString("avatar");
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }

    @Override
    public String toString() {
        return "QihooUserInfo [id=" + id + ", name=" + name + ", avatar=" + avatar + "]";
    }
}
