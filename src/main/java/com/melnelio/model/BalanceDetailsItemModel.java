/*
 * Holds one balance summary row, with a number, a from and to date string and four int amounts,
 * through plain getters and setters. clone gives a field-by-field copy. The ints are copied by
 * value and the Strings are shared, so changing the copy's setters never alters the original.
 */
package com.melnelio.model;

public class BalanceDetailsItemModel implements Cloneable {
    private int numberWeekOrDay;
    private String dateFrom;
    private String dateTo;
    private int total;
    private int refill;
    private int byOrders;
    /**
     * Every int field starts at 0 and each String at null until set.
     */
    private int writeOff;


    public int getNumberWeekOrDay() {
        return numberWeekOrDay;
    }

    public void setNumberWeekOrDay(int numberWeekOrDay) {
        this.numberWeekOrDay = numberWeekOrDay;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getRefill() {
        return refill;
    }

    public void setRefill(int refill) {
        this.refill = refill;
    }

    public int getByOrders() {
        return byOrders;
    }

    public void setByOrders(int byOrders) {
        this.byOrders = byOrders;
    }

    public int getWriteOff() {
        return writeOff;
    }

    public void setWriteOff(int writeOff) {
        this.writeOff = writeOff;
    }

    @Override
    public BalanceDetailsItemModel clone(){
        // Stays null only if super.clone throws. Since the class implements Cloneable, that path
        // only prints the trace and returns null.
        BalanceDetailsItemModel balanceDetailsItemModel = null;
        try {
            // Object.clone copies each field as is, with no constructor run.
            balanceDetailsItemModel = (BalanceDetailsItemModel)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return balanceDetailsItemModel;
    }
}
