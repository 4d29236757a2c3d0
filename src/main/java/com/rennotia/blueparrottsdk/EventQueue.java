/*
 * Buffers headset events oldest first in a ConcurrentLinkedQueue, so threads can add and poll
 * without extra locking. Each add method wraps its arguments in an Event with unused fields left
 * null, and poll hands the events back in order.
 */
package com.rennotia.blueparrottsdk;

import java.util.concurrent.ConcurrentLinkedQueue;

class EventQueue {

    private ConcurrentLinkedQueue< Event > events = new ConcurrentLinkedQueue <Event>();

    public EventQueue() {
    }

    public void addEvent(int code) {
        events.add( new Event( code ) );

    }
    public void addEventWithText(int code,String _text) {
        events.add( new Event( code,_text ) );
    }

    public void addEventWithNumber(int code,String _text,Integer number) {
        events.add( new Event( code,_text,number ) );
    }

    public void addEventWithTexts(int code, String _text, String secondText) {
        events.add( new Event( code,_text,secondText ) );

    }

    public void clear() {
        events.clear();
    }

    /**
     * Non-blocking: returns null when the queue is empty, so callers must check before reading an
     * Event.
     */
    public Event poll() {
        return events.poll();
    }

    /**
     * Every constructor assigns all four fields, so any value not passed in is null.
     */
    protected class Event {

        private int code;
        private String text;
        private String secondText;
        private Integer number;

        Event( int code ) {
            this.code = code;
            this.text = null;
            this.secondText = null;
            this.number = null;
        }

        public String getText() {
            return text;
        }

        /**
         * Unboxes number to int, so it should only be called on events built with a non-null
         * number; otherwise it throws NullPointerException.
         */
        public int getNumber() {
            return number;
        }

        public int getCode() {
            return code;
        }

        public String getSecondText() {
            return secondText;
        }

        Event( int code,String _text ) {
            this.code = code;
            this.text = _text;
            this.secondText = null;
            this.number = null;
        }
        Event( int code,String _text,String secondText ) {
            this.code = code;
            this.text = _text;
            this.secondText = secondText;
            this.number = null;
        }
        Event( int code,String _text,Integer number ) {
            this.code = code;
            this.text = _text;
            this.secondText = null;
            this.number = number;
        }
    }
}
