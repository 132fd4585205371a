package com.evbevik.entities;

/**
 * Options of a group chat, bound to the chat they belong to.
 */
public class MucOptions {

    /**
     * Null until setChat is called.
     */
    private Chat chat;

    public void setChat(Chat chat) {
        this.chat = chat;
    }
}
