/*
 * Holds one chat entry: its text, which appendText can grow in place, and whether the user sent
 * it.
 */
package com.pelbevik.braina_ai_chat_command;

public class ChatMessage {
    private String text;
    private boolean fromUser;

    public ChatMessage(String text, boolean fromUser) {
        this.text = text;
        this.fromUser = fromUser;
    }
    public void appendText(String text){
        this.text+=text;
    }


    public String getText() {
        return text;
    }

    public boolean isFromUser() {
        return fromUser;
    }
}
