package com.brineto.gossip.face;

/**
 * One face of the picker: its drawable id, the text token that stands for it in messages
 * (for example "[emoji_1]"; empty for the delete key) and the drawable's name.
 */
public class ChatEmoji {
    private int id;
    private String character;
    private String faceName;

    public ChatEmoji(int id, String character, String faceName) {
        this.id = id;
        this.character = character;
        this.faceName = faceName;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }

    public String getFaceName() {
        return faceName;
    }
}
