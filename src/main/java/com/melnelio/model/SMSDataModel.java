package com.melnelio.model;

import java.util.List;

/**
 * Data carried in the JSON body of a message (JSONParser.parseSMSData). type 3 and 6 are order
 * messages; addreses stays null when the message has no address list.
 */
public class SMSDataModel {
    private String img1;
    private String img2;
    private String price1;
    private String price2;
    private String payment1;
    private String payment2;
    private String driverPrice;
    private String contactName;
    private String time;
    private String date;
    private int type;
    private String text;
    private String lat;
    private String lng;
    private String warmingMess;
    private String idOrder;
    private boolean orderByTaximeter;
    private List<SMSAddressModel> addreses;

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public String getPrice1() {
        return price1;
    }

    public void setPrice1(String price1) {
        this.price1 = price1;
    }

    public String getPrice2() {
        return price2;
    }

    public void setPrice2(String price2) {
        this.price2 = price2;
    }

    public String getPayment1() {
        return payment1;
    }

    public void setPayment1(String payment1) {
        this.payment1 = payment1;
    }

    public String getPayment2() {
        return payment2;
    }

    public void setPayment2(String payment2) {
        this.payment2 = payment2;
    }

    public String getDriverPrice() {
        return driverPrice;
    }

    public void setDriverPrice(String driverPrice) {
        this.driverPrice = driverPrice;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getWarmingMess() {
        return warmingMess;
    }

    public void setWarmingMess(String warmingMess) {
        this.warmingMess = warmingMess;
    }

    public String getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(String idOrder) {
        this.idOrder = idOrder;
    }

    public boolean isOrderByTaximeter() {
        return orderByTaximeter;
    }

    public void setOrderByTaximeter(boolean orderByTaximeter) {
        this.orderByTaximeter = orderByTaximeter;
    }

    public List<SMSAddressModel> getAddreses() {
        return addreses;
    }

    public void setAddreses(List<SMSAddressModel> addreses) {
        this.addreses = addreses;
    }
}
