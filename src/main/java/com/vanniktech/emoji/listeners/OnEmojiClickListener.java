package com.vanniktech.emoji.listeners;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;

/**
 * Called when a {@link com.vanniktech.emoji.emoji.Emoji} is clicked.
 */
public interface OnEmojiClickListener {

    /**
     * @param imageView The {@link EmojiImageView} representing the clicked emoji.
     * @param emoji The actual {@link com.vanniktech.emoji.emoji.Emoji} that was clicked.
     */
    void onEmojiClick(@NonNull EmojiImageView imageView, @NonNull com.vanniktech.emoji.emoji.Emoji emoji);
}
