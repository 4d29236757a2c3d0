package com.vanniktech.emoji.listeners;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;

/**
 * Called when a {@link com.vanniktech.emoji.emoji.Emoji} is long clicked.
 */
public interface OnEmojiLongClickListener {

    /**
     * @param imageView The {@link EmojiImageView} representing the long clicked emoji.
     * @param emoji The actual {@link com.vanniktech.emoji.emoji.Emoji} that was long clicked.
     */
    void onEmojiLongClick(@NonNull EmojiImageView imageView, @NonNull com.vanniktech.emoji.emoji.Emoji emoji);
}
