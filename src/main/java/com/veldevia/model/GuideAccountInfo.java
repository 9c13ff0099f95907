/*
 * Parcelable reply carrying an error message, reply time, return code and a list of employee
 * entries, each with an employee code and id. Both types print themselves as JSON through Gson.
 * Both copy their fields to and from a Parcel in a fixed order, with the nested list written using
 * its element CREATOR.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

public class GuideAccountInfo implements Parcelable {

    private String errmsg;
    private String replyTime;
    private String retcode;
    private List<EmployeeListEntity> employeeList;

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }

    public void setEmployeeList(List<EmployeeListEntity> employeeList) {
        this.employeeList = employeeList;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getRetcode() {
        return retcode;
    }

    public List<EmployeeListEntity> getEmployeeList() {
        return employeeList;
    }



    @Override
    public String toString() {
        // A new Gson per call serializes the instance fields. The static CREATOR is skipped, and a
        // null field is left out of the output by Gson's default.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.errmsg);
        dest.writeString(this.replyTime);
        dest.writeString(this.retcode);
        // writeTypedList records the size before the elements, or -1 for a null list. The
        // constructor's createTypedArrayList turns that -1 back into null, so a null list survives
        // the round trip.
        dest.writeTypedList(employeeList);
    }

    public GuideAccountInfo() {
    }

    protected GuideAccountInfo(Parcel in) {
        this.errmsg = in.readString();
        this.replyTime = in.readString();
        this.retcode = in.readString();
        // Reads in the same order as writeToParcel; the list must come last because it was written
        // last.
        this.employeeList = in.createTypedArrayList(EmployeeListEntity.CREATOR);
    }

    public static final Parcelable.Creator<GuideAccountInfo> CREATOR = new Parcelable.Creator<GuideAccountInfo>() {
        @Override
        public GuideAccountInfo createFromParcel(Parcel source) {
            return new GuideAccountInfo(source);
        }

        @Override
        public GuideAccountInfo[] newArray(int size) {
            return new GuideAccountInfo[size];
        }
    };

    /**
     * Nested Parcelable for one employee. Its CREATOR is what the outer class uses to rebuild each
     * list element.
     */
    public static class EmployeeListEntity implements Parcelable {

        private String employeeCode;
        private String employeeId;

        public void setEmployeeCode(String employeeCode) {
            this.employeeCode = employeeCode;
        }

        public void setEmployeeId(String employeeId) {
            this.employeeId = employeeId;
        }

        public String getEmployeeCode() {
            return employeeCode;
        }

        public String getEmployeeId() {
            return employeeId;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Code before id, matching the order read in the Parcel constructor.
            dest.writeString(this.employeeCode);
            dest.writeString(this.employeeId);
        }

        public EmployeeListEntity() {
        }

        protected EmployeeListEntity(Parcel in) {
            this.employeeCode = in.readString();
            this.employeeId = in.readString();
        }

        public static final Creator<EmployeeListEntity> CREATOR = new Creator<EmployeeListEntity>() {
            @Override
            public EmployeeListEntity createFromParcel(Parcel source) {
                return new EmployeeListEntity(source);
            }

            @Override
            public EmployeeListEntity[] newArray(int size) {
                return new EmployeeListEntity[size];
            }
        };
    }
}
