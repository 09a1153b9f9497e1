/*
 * Copies one chat message's fields out of a JSON object when constructed and exposes them
 * read-only through getters.
 */
package caltanex.rider.model;

import org.json.JSONObject;

/** One chat message; chatTime is UTC "yyyy-MM-dd HH:mm:ss". */
public class ChatModel {
    private String userType, message, userName, chatTime, userImage;

    /**
     * optString gives an empty string for a missing key, so every field is non-null even when the
     * server leaves one out.
     */
    public ChatModel(JSONObject item) {
        userType = item.optString("user_type");
        message = item.optString("message");
        userName = item.optString("user_name");
        chatTime = item.optString("chat_time");
        userImage = item.optString("user_image");
    }

    public String getUserType() {
        return userType;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public String getChatTime() {
        return chatTime;
    }

    public String getUserImage() {
        return userImage;
    }
}
