package com.seldezo.client.core;

import app.device.Gate;
import app.history.AbstractItem;
import app.history.SendListener;
import app.session.Counter;

import java.util.List;

/**
 * Gathers audio per history item for readAudio and wakes its wait loop after every delivery.
 */
class ShareChunkCollector implements SendListener {
    final MessageSharer sharer;
    final Counter counter;
    final List chunks;
    final Gate gate;

    ShareChunkCollector(MessageSharer messageSharer, Counter counter, List list, Gate gate) {
        this.sharer = messageSharer;
        this.counter = counter;
        this.chunks = list;
        this.gate = gate;
    }

    @Override
    public boolean accept(AbstractItem message) {
        // Stops accepting items once the share has been cancelled.
        return !this.gate.isSignaled();
    }

    @Override
    public void deliver(AbstractItem message, byte[] data, int length, List<byte[]> parts) {
        Counter counter = this.counter;
        // Decremented for every delivery, even an empty one, so readAudio's wait ends after all
        // items have reported. Items without parts are dropped.
        counter.setValue(counter.getValue() - 1);

        if (!(message == null || parts == null || parts.isEmpty())) {
            MessageSharer.AudioChunk audioChunk = new MessageSharer.AudioChunk();
            audioChunk.message = message;
            audioChunk.chunks = parts;
            int size = 0;

            for (int index = 0; index < parts.size(); index++) {
                byte[] part = parts.get(index);
                if (part != null) {
                    size += part.length;
                }
            }

            audioChunk.size = size;
            this.chunks.add(audioChunk);
        }

        this.sharer.waiter.signalAll();
    }
}
