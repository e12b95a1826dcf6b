/*
 * Immutable wrapper carrying only the type of a transfer event passed to UiProgressListener.
 */
package com.yy.yycloud.bs2.event;

/**
 * 传输事件
 */
public class ProgressEvent {
    private final ProgressEventType eventType;

    public ProgressEvent(ProgressEventType eventType) {
        this.eventType = eventType;
    }

    public ProgressEventType getEventType() {
        return eventType;
    }
}
