/*
 * Describes one outgoing request with its transaction id, Context, tag, time stamp and repeat
 * counter. getRequest tags the text with the id, while requestEquals compares only the untagged
 * text.
 */
package com.melnelio.model;

import android.content.Context;

import com.melnelio.constants.Constants;

public class TransactionModel {
    private String request;
    private int transId;
    private Context con;
    private Constants.Trans tag;
    private long timeAction;
    private int countRepeate = 0;

    public TransactionModel(String request,int transId,Context con, Constants.Trans tag){
        this.request = request;
        this.transId = transId;
        this.con = con;
        this.tag = tag;
        // Starts as the creation time; setTimeAction can move it later.
        timeAction = System.currentTimeMillis();
    }

    public String getRequest() {
        // Appends the id as an extra parameter, so request "a=1" with transId 7 becomes
        // "a=1&rtr=7".
        return request + "&rtr="+transId;
    }

    /**
     * Compares the stored text without the "&rtr=" suffix, so the argument must be untagged too.
     */
    public boolean requestEquals(String request){
        return this.request.equals(request);
    }

    public long getTimeAction() {
        return timeAction;
    }

    public int getCountRepeate() {
        return countRepeate;
    }

    public int getTransId(){
        return transId;
    }

    public Context getCon() {
        return con;
    }

    public Constants.Trans getTag() {
        return tag;
    }

    public void setTimeAction(long timeAction){
        this.timeAction = timeAction;
    }

    public void incCountRepeate() {
        countRepeate++;
    }
}
