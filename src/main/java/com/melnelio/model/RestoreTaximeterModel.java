package com.melnelio.model;

/**
 * Holds a set of taximeter counters: distance, paused time, total time, order time with pauses, a
 * start value named waitSecondsAtStart, and a paused flag. Each field has a plain getter and
 * setter.
 */
public class RestoreTaximeterModel {
    private long distance = 0;
    private long totalPaused = 0;
    private long totalTime = 0;
    private long orderTimeWithPauses = 0;
    private long waitSecondsAtStart=0;
    /**
     * All counters start at 0 and the flag at false. Setters store any value, negative included,
     * with no units or cross-checks applied here.
     */
    private boolean isPaused = false;

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getWaitSecondsAtStart() {
        return waitSecondsAtStart;
    }

    public void setWaitSecondsAtStart(long waitSecondsAtStart) {
        this.waitSecondsAtStart = waitSecondsAtStart;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public long getTotalPaused() {
        return totalPaused;
    }

    public void setTotalPaused(long totalPaused) {
        this.totalPaused = totalPaused;
    }

    public long getOrderTimeWithPauses() {
        return orderTimeWithPauses;
    }

    public void setOrderTimeWithPauses(long orderTimeWithPauses) {
        this.orderTimeWithPauses = orderTimeWithPauses;
    }
}
