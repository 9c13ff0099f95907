/*
 * Supported currencies, each fixed at declaration with a numeric code string, a symbol and a
 * Chinese display name. toString prints all three fields instead of the constant name, so code
 * that needs the name must call name().
 */
package com.branoro.wallet.type;

/***
 * 业务描述：本类描述的是 货币类型
 */
public enum CurrencyType {
    HKD("110", "HKD", "港币"),
    CNY("142", "CNY", "人民币"),
    USD("502", "USD", "美元");

    private String curr_code;
    private String curr_symbol;
    private String curr_name;

    CurrencyType(String curr_code, String curr_symbol, String curr_name) {
        this.curr_code = curr_code;
        this.curr_symbol = curr_symbol;
        this.curr_name = curr_name;
    }

    public String getCurr_code() {
        return curr_code;
    }

    public String getCurr_symbol() {
        return curr_symbol;
    }

    public String getCurr_name() {
        return curr_name;
    }

    @Override
    public String toString() {
        return "CurrencyType{" +
                "curr_code='" + curr_code + '\'' +
                ", curr_symbol='" + curr_symbol + '\'' +
                ", curr_name='" + curr_name + '\'' +
                '}';
    }
}
