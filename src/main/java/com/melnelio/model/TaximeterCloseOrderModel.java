/*
 * Holds the final figures of a taximeter-run order (costs, time, waiting time, distance and a
 * seconds value) and carries them between Android components as a Parcelable. Values are set one
 * by one through the setters after the no-argument constructor, or rebuilt from a Parcel by
 * CREATOR, which calls the protected Parcel constructor. That constructor must read the fields in
 * exactly the order and types that writeToParcel writes them, because a Parcel is a flat stream
 * with no field names.
 */
package com.melnelio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TaximeterCloseOrderModel implements Parcelable {

    private int totalCost;
    private long blockSec;
    private int priceForWaiting;
    private int priceForTime;
    private int priceForKm;
    private int priceForOptions;
    private int price;
    private long totalTime, totalWaitingTime;
    private double totalDistance;

    /**
     * Leaves every field at zero; callers fill the object through the setters.
     */
    public TaximeterCloseOrderModel() {

    }

    /**
     * Required by the Parcelable contract: the framework looks up this static field by name to
     * recreate single instances and arrays.
     */
    public static final Creator<TaximeterCloseOrderModel> CREATOR = new Creator<TaximeterCloseOrderModel>() {
        @Override
        public TaximeterCloseOrderModel createFromParcel(Parcel in) {
            return new TaximeterCloseOrderModel(in);
        }

        @Override
        public TaximeterCloseOrderModel[] newArray(int size) {
            return new TaximeterCloseOrderModel[size];
        }
    };

    /**
     * Reads an int, a long, five ints, two longs and a double, mirroring writeToParcel; swapping
     * two reads, or adding a field on one side only, shifts every later value and yields wrong
     * numbers rather than an error.
     */
    protected TaximeterCloseOrderModel(Parcel parcel) {
        totalCost = parcel.readInt();
        blockSec = parcel.readLong();
        priceForWaiting = parcel.readInt();
        priceForTime = parcel.readInt();
        priceForKm = parcel.readInt();
        priceForOptions = parcel.readInt();
        price = parcel.readInt();
        totalTime = parcel.readLong();
        totalWaitingTime = parcel.readLong();
        totalDistance = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the contract with the Parcel constructor; any new field must be
        // added at the same position in both.
        parcel.writeInt(totalCost);
        parcel.writeLong(blockSec);
        parcel.writeInt(priceForWaiting);
        parcel.writeInt(priceForTime);
        parcel.writeInt(priceForKm);
        parcel.writeInt(priceForOptions);
        parcel.writeInt(price);
        parcel.writeLong(totalTime);
        parcel.writeLong(totalWaitingTime);
        parcel.writeDouble(totalDistance);
    }

    public int getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(int totalCost) {
        this.totalCost = totalCost;
    }

    public long getBlockSec() {
        return blockSec;
    }

    public void setBlockSec(long blockSec) {
        this.blockSec = blockSec;
    }

    public int getPriceForWaiting() {
        return priceForWaiting;
    }

    public void setPriceForWaiting(int priceForWaiting) {
        this.priceForWaiting = priceForWaiting;
    }

    public int getPriceForTime() {
        return priceForTime;
    }

    public void setPriceForTime(int priceForTime) {
        this.priceForTime = priceForTime;
    }

    public int getPriceForKm() {
        return priceForKm;
    }

    public void setPriceForKm(int priceForKm) {
        this.priceForKm = priceForKm;
    }

    public int getPriceForOptions() {
        return priceForOptions;
    }

    public void setPriceForOptions(int priceForOptions) {
        this.priceForOptions = priceForOptions;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(long totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }
}
