package com.melnelio.model;

/**
 * One message of the support chat as stored in FEEDBACK_MESSAGES. whoseMessage 0 is the driver's
 * own message, 1 a reply; status 0 is not read.
 */
public class FeedbackMessageModel {
    private String id;
    private String text;
    private String date;
    private int whoseMessage;
    private int status;

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getWhoseMessage() {
        return whoseMessage;
    }

    public void setWhoseMessage(int whoseMessage) {
        this.whoseMessage = whoseMessage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
