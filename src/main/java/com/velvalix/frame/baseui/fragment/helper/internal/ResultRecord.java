/*
 * Carries a fragment's request code, result code and result Bundle as a Parcelable, so it can be
 * written to and restored from a Parcel. A new record reads as cancelled until resultCode is set.
 */
package com.velvalix.frame.baseui.fragment.helper.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 封装了 fragment的请求码、响应码和数据包
 */
public final class ResultRecord implements Parcelable {

    public int requestCode;
    public int resultCode = Activity.RESULT_CANCELED;
    public Bundle extras;

    public ResultRecord() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them: requestCode, resultCode, then
     * the Bundle. Changing one order without the other corrupts the record.
     */
    protected ResultRecord(Parcel in) {
        requestCode = in.readInt();
        resultCode = in.readInt();
        // The class's own loader is given to the Bundle so it can resolve Parcelables stored
        // inside it.
        extras = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeBundle(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates to two helper methods, one that builds a record from a Parcel and one that
     * allocates arrays of the requested size.
     */
    public static final Creator<ResultRecord> CREATOR = new Creator<ResultRecord>() {
        @Override
        public ResultRecord createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public ResultRecord[] newArray(int size) {
            return newRecordArray(size);
        }

        public ResultRecord parseFromParcel(Parcel in) {
            return new ResultRecord(in);
        }

        public ResultRecord[] newRecordArray(int size) {
            return new ResultRecord[size];
        }
    };
}
