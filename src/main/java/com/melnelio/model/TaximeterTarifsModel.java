/*
 * Plain holder of the tariff rates and restore data for one taximeter order, filled by
 * JSONParser.parseTaximeterTarifs from a server response; it has no logic beyond getters and
 * setters.
 */
package com.melnelio.model;

public class TaximeterTarifsModel {

    private double priceOptions;
    private double priceMin;
    private double priceKm;
    private double priceWaitMin;
    /**
     * Stored in seconds: the parser multiplies the received minutes by 60, so 5 minutes becomes
     * 300.0.
     */
    private double freeWaitSec;
    private double price;
    /**
     * Read from the "txv" key, and 0 when that key is absent.
     */
    private long version;
    private String orderId;
    /**
     * Null only until a setter runs; parseTaximeterTarifs always sets a non-null instance, even
     * when the response has no "restore" object.
     */
    private RestoreTaximeterModel restoreTaximeterModel = null;

    public double getFreeWaitSec() {
        return freeWaitSec;
    }

    public void setFreeWaitSec(double freeWaitSec) {
        this.freeWaitSec = freeWaitSec;
    }

    public double getPriceMin() {
        return priceMin;
    }

    public void setPriceMin(double priceMin) {
        this.priceMin = priceMin;
    }

    public double getPriceKm() {
        return priceKm;
    }

    public void setPriceKm(double priceKm) {
        this.priceKm = priceKm;
    }

    public double getPriceWaitMin() {
        return priceWaitMin;
    }

    public void setPriceWaitMin(double priceWaitMin) {
        this.priceWaitMin = priceWaitMin;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public RestoreTaximeterModel getRestoreTaximeterModel() {
        return restoreTaximeterModel;
    }

    public void setRestoreTaximeterModel(RestoreTaximeterModel restoreTaximeterModel) {
        this.restoreTaximeterModel = restoreTaximeterModel;
    }

    public double getPriceOptions() {
        return priceOptions;
    }

    public void setPriceOptions(double priceOptions) {
        this.priceOptions = priceOptions;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
