/*
 * Holds one balance history entry: a note, an id, a date and time, the balance change and the
 * resulting balance, plus details of an order. Each field has its own getter and setter. Nothing
 * is checked, converted or derived between fields, so values are exactly what the caller stores.
 */
package com.melnelio.model;

public class BalanceItemModel {
    private String note;//Причина добавления измен. баланса
    private int id;
    /**
     * Dates and times are kept as raw strings and never parsed here, so their format is whatever
     * the source supplied.
     */
    private String date;
    private String time;
    /**
     * Independent of balance: setting one never updates the other.
     */
    private int diffBalance;
    private boolean orderIsRecalculate;
    private String orderAdr;
    private String orderAdrHouse;
    /**
     * orderPrice and orderPaymentType are separate fields from orderPrice2 and orderPaymentType2.
     * Writing one pair leaves the other untouched.
     */
    private int orderPrice;
    private int orderPaymentType;
    private int orderPrice2;
    private int orderPaymentType2;
    private String orderTime;
    private String orderDate;
    /**
     * Ints default to 0, the boolean to false and strings to null, so an unset field cannot be
     * told apart from a stored zero or false.
     */
    private int balance;
    private String orderTea;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDiffBalance() {
        return diffBalance;
    }

    public void setDiffBalance(int diffBalance) {
        this.diffBalance = diffBalance;
    }

    public boolean isOrderIsRecalculate() {
        return orderIsRecalculate;
    }

    public void setOrderIsRecalculate(boolean orderIsRecalculate) {
        this.orderIsRecalculate = orderIsRecalculate;
    }

    public String getOrderAdr() {
        return orderAdr;
    }

    public void setOrderAdr(String orderAdr) {
        this.orderAdr = orderAdr;
    }

    public String getOrderAdrHouse() {
        return orderAdrHouse;
    }

    public void setOrderAdrHouse(String orderAdrHouse) {
        this.orderAdrHouse = orderAdrHouse;
    }

    public int getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(int orderPrice) {
        this.orderPrice = orderPrice;
    }

    public int getOrderPaymentType() {
        return orderPaymentType;
    }

    public void setOrderPaymentType(int orderPaymentType) {
        this.orderPaymentType = orderPaymentType;
    }

    public int getOrderPrice2() {
        return orderPrice2;
    }

    public void setOrderPrice2(int orderPrice2) {
        this.orderPrice2 = orderPrice2;
    }

    public int getOrderPaymentType2() {
        return orderPaymentType2;
    }

    public void setOrderPaymentType2(int orderPaymentType2) {
        this.orderPaymentType2 = orderPaymentType2;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTea() {
        return orderTea;
    }

    public void setOrderTea(String orderTea) {
        this.orderTea = orderTea;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance=balance;
    }
}
