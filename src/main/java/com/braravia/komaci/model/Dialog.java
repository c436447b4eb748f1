package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A prompt the server asks the app to show on dashboard start (User "user_action_required"):
 * title, message and one or two buttons, each opening its URL.
 */
public class Dialog {

    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("buttons")
    private List<DialogButton> buttons;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<DialogButton> getButtons() {
        return buttons;
    }
}
