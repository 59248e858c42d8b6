package com.melnelio.model;

/**
 * Holds one text message with its text, date, phone, read flag, attached SMSDataModel and message
 * id. messId has no setter, so it is fixed at construction. The fields are package-private, so
 * classes in this package can change them directly without the setters.
 */
public class SMSModel {
    String mess;
    String date;
    String phone;
    boolean isReaded;
    SMSDataModel smsData;
    String messId;


    /**
     * The parameter order puts messId last, though it is assigned first, and smsData may be null.
     */
    public SMSModel(String mess, String date, String phone, boolean isReaded, SMSDataModel smsData,String messId) {
        this.messId=messId;
        this.mess = mess;
        this.date = date;
        this.phone = phone;
        this.isReaded = isReaded;
        this.smsData = smsData;
    }
    @Override
    public String toString() {
        StringBuilder stringBuilder= new StringBuilder();
        stringBuilder.append("mess=").append(mess);
        stringBuilder.append("|date=").append(date);
        stringBuilder.append("|phone=").append(phone);
        stringBuilder.append("|isR=").append(isReaded);
        stringBuilder.append("**smsData=").append(smsData==null?"NULL":smsData.toString());
        return stringBuilder.toString();
    }

    public String getMessId() {
        return messId;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setIsReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public SMSDataModel getSmsData() {
        return smsData;
    }

    public void setSmsData(SMSDataModel smsData) {
        this.smsData = smsData;
    }

}
