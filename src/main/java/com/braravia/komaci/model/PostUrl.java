/*
 * Plain holder pairing an integer channel with an EditText view. It keeps the view itself rather
 * than its text, so reading through getEditText gives the contents at the time of the call.
 */
package com.braravia.komaci.model;

import android.widget.EditText;

public class PostUrl {

    private int channel;
    private EditText editText;

    public PostUrl(int channel, EditText editText) {
        this.channel = channel;
        this.editText = editText;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }
}
