/*
 * One page of an order list: page number, page size and total count as strings, plus the entries
 * as OrdersEntity objects. Parcelable writes the list with writeTypedList and rebuilds it with the
 * nested OrdersEntity.CREATOR. TimeComparator sorts entries newest first by parsing each
 * createTime as a long.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;

public class OrderInfo implements Parcelable {

    /**
     * Paging values are strings and are not checked against the size of the orders list.
     */
    private String pageNo;
    private String pageSize;
    private String totalCount;
    private List<OrdersEntity> orders;

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public void setOrders(List<OrdersEntity> orders) {
        this.orders = orders;
    }

    public String getPageNo() {
        return pageNo;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public List<OrdersEntity> getOrders() {
        return orders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pageNo);
        dest.writeString(this.pageSize);
        dest.writeString(this.totalCount);
        // Writes the entry count, then each entry through OrdersEntity.writeToParcel. A null list
        // is written as a marker that createTypedArrayList turns back into null.
        dest.writeTypedList(this.orders);
    }

    public OrderInfo() {
    }

    protected OrderInfo(Parcel in) {
        this.pageNo = in.readString();
        this.pageSize = in.readString();
        this.totalCount = in.readString();
        // Rebuilds the list with the nested CREATOR, so OrdersEntity has to keep its CREATOR and
        // its own field order.
        this.orders = in.createTypedArrayList(OrdersEntity.CREATOR);
    }

    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel source) {
            return new OrderInfo(source);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    /**
     * One order row in the list. It holds eleven strings and has its own Parcelable order,
     * separate from the outer class.
     */
    public static class OrdersEntity implements Parcelable {
        private String tradeNo;
        private String outTradeNo;
        private String descript;
        private String oppositeSide;
        private String tranAmount;
        private String payAmount;
        private String tradeType;
        private String tradeStatus;
        private String createTime;
        private String payTime;
        private String isExpend;

        public void setTradeNo(String tradeNo) {
            this.tradeNo = tradeNo;
        }

        public void setOutTradeNo(String outTradeNo) {
            this.outTradeNo = outTradeNo;
        }

        public void setDescript(String descript) {
            this.descript = descript;
        }

        public void setOppositeSide(String oppositeSide) {
            this.oppositeSide = oppositeSide;
        }

        public void setTranAmount(String tranAmount) {
            this.tranAmount = tranAmount;
        }

        public void setPayAmount(String payAmount) {
            this.payAmount = payAmount;
        }

        public void setTradeType(String tradeType) {
            this.tradeType = tradeType;
        }

        public void setTradeStatus(String tradeStatus) {
            this.tradeStatus = tradeStatus;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setPayTime(String payTime) {
            this.payTime = payTime;
        }

        public String getTradeNo() {
            return tradeNo;
        }

        public String getOutTradeNo() {
            return outTradeNo;
        }

        public String getDescript() {
            return descript;
        }

        public String getOppositeSide() {
            return oppositeSide;
        }

        public String getTranAmount() {
            return tranAmount;
        }

        public String getPayAmount() {
            return payAmount;
        }

        public String getTradeType() {
            return tradeType;
        }

        public String getTradeStatus() {
            return tradeStatus;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getPayTime() {
            return payTime;
        }

        /**
         * Returns the raw flag string, not a boolean. Use isEx for the true/false test.
         */
        public String isExpend() {
            return isExpend;
        }

        public void setIsExpend(String isExpend) {
            this.isExpend = isExpend;
        }

        /**
         * True only for the exact string "1". Null or any other value gives false.
         */
        public boolean isEx() {
            return TextUtils.equals("1", isExpend);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Eleven strings in this order. The Parcel constructor reads them in the same
            // sequence.
            dest.writeString(this.tradeNo);
            dest.writeString(this.outTradeNo);
            dest.writeString(this.descript);
            dest.writeString(this.oppositeSide);
            dest.writeString(this.tranAmount);
            dest.writeString(this.payAmount);
            dest.writeString(this.tradeType);
            dest.writeString(this.tradeStatus);
            dest.writeString(this.createTime);
            dest.writeString(this.payTime);
            dest.writeString(this.isExpend);
        }

        public OrdersEntity() {
        }

        protected OrdersEntity(Parcel in) {
            this.tradeNo = in.readString();
            this.outTradeNo = in.readString();
            this.descript = in.readString();
            this.oppositeSide = in.readString();
            this.tranAmount = in.readString();
            this.payAmount = in.readString();
            this.tradeType = in.readString();
            this.tradeStatus = in.readString();
            this.createTime = in.readString();
            this.payTime = in.readString();
            this.isExpend = in.readString();
        }

        /**
         * OrderInfo uses this CREATOR when it rebuilds its list from a Parcel.
         */
        public static final Parcelable.Creator<OrdersEntity> CREATOR = new Parcelable.Creator<OrdersEntity>() {
            @Override
            public OrdersEntity createFromParcel(Parcel source) {
                return new OrdersEntity(source);
            }

            @Override
            public OrdersEntity[] newArray(int size) {
                return new OrdersEntity[size];
            }
        };
    }

    /**
     * 从大到小  时间比较
     */

    public static class TimeComparator implements Comparator<OrdersEntity> {

        @Override
        public int compare(OrdersEntity o1, OrdersEntity o2) {
            // -1 by default, which puts o1 first. That holds for a null o1 and for an o1 newer
            // than o2.
            int result = -1;
            if (o1 != null) {
                try {
                    // For example, o1 "1500" and o2 "1400": the values are neither less nor equal,
                    // so the result stays -1 and the newer o1 sorts first. With "1400" against
                    // "1500" the result is 1.
                    long o1_t = Long.parseLong(o1.getCreateTime());
                    long o2_t = Long.parseLong(o2.getCreateTime());
                    if (o1_t < o2_t) {
                        result = 1;
                    } else if (o1_t == o2_t) {
                        result = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 0;
                }

            }
            return result;
        }

    }
}
