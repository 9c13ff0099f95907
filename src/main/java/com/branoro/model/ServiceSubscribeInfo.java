/*
 * Describes one subscribed service both as an ORMLite row of ServiceSubscribeTable and as a Gson
 * object. Fields marked @Expose take part in Gson when exposure filtering is on; the generated
 * key, user id and letter do not. setServiceName keeps letter in step by storing the name's
 * toneless pinyin in upper case. Equality and hashing rest only on the generated subscribe_id.
 */
package com.branoro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

/**
 * 服务订阅model
 */
@DatabaseTable(tableName = "ServiceSubscribeTable")
public class ServiceSubscribeInfo extends BaseDaoEnabled<ServiceSubscribeInfo, Integer> implements Serializable {

    @DatabaseField(columnName = "subscribe_id", generatedId = true)
    private int subscribe_id;
    @DatabaseField(columnName = "user_id")
    private String userId;

    /**
     * Gson reads and writes this field under the JSON key "id", while the database column keeps
     * the name serviceId.
     */
    @SerializedName("id")
    @Expose
    @DatabaseField(columnName = "serviceId")
    private String serviceId;
    @Expose
    @DatabaseField(columnName = "serviceName")
    private String serviceName;
    @DatabaseField(columnName = "icon")
    @Expose
    private String icon;
    /**
     * Sort key derived from serviceName; setLetter can override it, and any later setServiceName
     * call replaces it again.
     */
    @DatabaseField(columnName = "letter")
    private String letter;
    @Expose
    @DatabaseField(columnName = "type")
    private String type;
    @Expose
    @DatabaseField(columnName = "summary")
    private String summary;
    @Expose
    @DatabaseField(columnName = "category")
    private String category;
    @Expose
    @DatabaseField(columnName = "is_New_Phone")
    private boolean isNewPhone;

    @Expose
    @DatabaseField(columnName = "old_Last_Id")
    private int oldLastId;

    /**
     * 存放service信息的结果大小
     */
    @Expose
    @DatabaseField(columnName = "result_Size")
    private int resultSize;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
        // Pinyin syllables are joined with no separator, without tone marks, then upper-cased, so
        // "支付" becomes "ZHIFU". Gson fills fields by reflection and bypasses this setter, so an
        // object read from JSON keeps whatever letter it had.
        this.letter = PinyinHelper.convertToPinyinString(serviceName, "", PinyinFormat.WITHOUT_TONE).toUpperCase();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    public String getSummary() {
        return summary;
    }

    public String getCategory() {
        return category;
    }

    public int getSubscribe_id() {
        return subscribe_id;
    }

    public void setSubscribe_id(int subscribe_id) {
        this.subscribe_id = subscribe_id;
    }

    public String getUser() {
        return userId;
    }

    public void setUser(String userId) {
        this.userId = userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getResultSize() {
        return resultSize;
    }

    public void setResultSize(int resultSize) {
        this.resultSize = resultSize;
    }

    public boolean isNewPhone() {
        return isNewPhone;
    }

    public void setNewPhone(boolean newPhone) {
        isNewPhone = newPhone;
    }

    public int getOldLastId() {
        return oldLastId;
    }

    public void setOldLastId(int oldLastId) {
        this.oldLastId = oldLastId;
    }

    @Override
    public boolean equals(Object o) {
        // Two objects match when their subscribe_id values agree. Before the database assigns the
        // key, every unsaved object carries 0, so all of them compare equal to one another.
        return o != null && (o instanceof ServiceSubscribeInfo) && (((ServiceSubscribeInfo) o).getSubscribe_id() == subscribe_id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal ids give equal hashes.
        return subscribe_id;
    }
}
