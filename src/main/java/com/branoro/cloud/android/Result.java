/*
 * Carries the outcome of a cloud service call across a Parcel. The writer and the reading
 * constructor use the same field order: error, result, bundle. The bundle is final and never null,
 * so callers can add extra values without checking.
 */
package com.branoro.cloud.android;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a cloud service call hands back through {@link ICallback#done(Result)}: the error when it
 * failed, else its result object, plus a bundle for extra values (never null).
 */
public class Result implements Parcelable {

    private Throwable mError;
    private Parcelable mResult;
    private final Bundle mBundle;

    public Result() {
        mBundle = new Bundle();
    }

    /**
     * Fields must be read in the order writeToParcel writes them, or every value after the first
     * mismatch comes back wrong.
     */
    private Result(Parcel in) {
        mError = (Throwable) in.readSerializable();
        mResult = in.readParcelable(Result.class.getClassLoader());
        Bundle bundle = in.readBundle(Result.class.getClassLoader());
        // A parcel with no bundle still yields an empty one, which keeps getBundle non-null.
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public Throwable getError() {
        return mError;
    }

    public void setError(Throwable error) {
        mError = error;
    }

    public Parcelable getResult() {
        return mResult;
    }

    public void setResult(Parcelable result) {
        mResult = result;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The error is written as Serializable, so the Throwable and everything it holds must be
        // serializable.
        dest.writeSerializable(mError);
        dest.writeParcelable(mResult, flags);
        dest.writeBundle(mBundle);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
