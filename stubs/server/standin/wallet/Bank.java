/*
 * Keeps every wallet account, card, order and balance flow in memory, keyed by user uid. Forms
 * arrive through handle, JSON bodies through handleJson, and merchant orders and red envelopes
 * through their own methods; these and account are synchronized on the one instance, so the maps
 * and the seq counter change under one lock. Two-step flows (real-name check, card binding,
 * pay-password set and reset) park the form in the account's pending slot at the pre step. The
 * second step gets it back only for the same kind and the process-wide SMS_CODE. Payments check
 * md5(md5(payPwd + salt) + payKey), so payPwdSalt must come first. They then charge a card within
 * its single and daily limits, or the balance, which only changeBalance alters, each time adding a
 * Flow. WalletErrors from call become the success/resultCode envelope, or the result/erorrCode one
 * for the payment and pay-password paths.
 */
package standin.wallet;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Users;

/**
 * The wallet ledger: one account per user with real-name data, bound cards, a balance in cents, a
 * pay password, orders and the balance flow. Every call of WalletRestClient is served here, plus
 * the pay-setting calls WalletBean makes through the same RestTemplate.
 */
final class Bank {

    /** One SMS code per server run; each SMS step sends it and checks it. */
    static final String SMS_CODE = String.format("%06d", new SecureRandom().nextInt(1000000));
    /** the e-card signing key, the placeholder the app carries */
    static final String ECARD_KEY = "YOUR_ECARD_KEY";

    private static final List<Product> PRODUCTS = new ArrayList<Product>();

    // the app keeps one row of limits per bank (by swift code), so a bank's products share their limits
    static {
        PRODUCTS.add(new Product("ICBC_DEBIT", "622202", "ICBKCNBJ", "工商银行", "1", 5000000, 5000000, 20000000));
        PRODUCTS.add(new Product("ICBC_CREDIT", "625330", "ICBKCNBJ", "工商银行", "2", 5000000, 5000000, 20000000));
        PRODUCTS.add(new Product("CCB_DEBIT", "436742", "PCBCCNBJ", "建设银行", "1", 5000000, 5000000, 20000000));
        PRODUCTS.add(new Product("ABC_DEBIT", "622848", "ABOCCNBJ", "农业银行", "1", 5000000, 5000000, 20000000));
        PRODUCTS.add(new Product("CMB_DEBIT", "622588", "CMBCCNBS", "招商银行", "1", 5000000, 5000000, 20000000));
        PRODUCTS.add(new Product("CMB_CREDIT", "439225", "CMBCCNBS", "招商银行", "2", 5000000, 5000000, 20000000));
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** every order by trade number, whoever pays it */
    private final Map<String, Trade> orders = new HashMap<String, Trade>();
    private long seq = 1000;

    static final class Product {
        final String productId;
        final String bin;
        final String swiftCode;
        final String bankName;
        final String cardType;
        final long singleLimit;
        final long dayLimit;
        final long monthLimit;

        Product(String productId, String bin, String swiftCode, String bankName, String cardType,
                long singleLimit, long dayLimit, long monthLimit) {
            this.productId = productId;
            this.bin = bin;
            this.swiftCode = swiftCode;
            this.bankName = bankName;
            this.cardType = cardType;
            this.singleLimit = singleLimit;
            this.dayLimit = dayLimit;
            this.monthLimit = monthLimit;
        }
    }

    static final class Card {
        String bindNo;
        String number;
        Product product;
        String mobileNo;
        String chargeDay = "";
        long chargedThatDay;

        String tail() {
            return number.substring(number.length() - 4);
        }
    }

    /** An order (a row of the trade record); pending ones wait for b2c or a common trade. */
    static final class Trade {
        String tradeNo;
        String owner;
        String tradeType;
        String goodsName;
        String descript = "";
        String oppositeSide = "";
        long amount;
        boolean expend = true;
        boolean paid;
        long createTime = System.currentTimeMillis();
        long payTime;
        String payType = "";
        String remark = "";
        /** what paying it does beyond the charge */
        String target = "";
    }

    /** A change of the balance. */
    static final class Flow {
        String tradeNo;
        String tradeType;
        String oppositeSide;
        long amount;
        long balanceAfter;
        boolean expend;
        long time = System.currentTimeMillis();
    }

    static final class Account {
        final Users.User user;
        final String userCode;
        final String salt;
        String payKey = "";
        String realName;
        String identityNo;
        String mobileNo;
        boolean realNameAuth;
        String payPwd;
        long balance;
        long ecardBalance;
        final List<Card> cards = new ArrayList<Card>();
        final List<Trade> trades = new ArrayList<Trade>();
        final List<Flow> flows = new ArrayList<Flow>();
        String pendingKind;
        Map<String, String> pending;
        String tradeChannel = "100";
        double daypayLimit = 5000;
        double monthpayLimit = 50000;
        boolean passwordPay;
        double passwordPayLimit;

        Account(Users.User user, String userCode, String salt) {
            this.user = user;
            this.userCode = userCode;
            this.salt = salt;
        }
    }

    /** A wallet failure with its code and both texts. */
    static final class WalletError extends Exception {
        final String code;
        final String engMsg;

        WalletError(String code, String msg, String engMsg) {
            super(msg);
            this.code = code;
            this.engMsg = engMsg;
        }
    }

    // ---------------------------------------------------------------- replies

    static Map<String, Object> ok(Object content) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", true);
        reply.put("resultCode", "0");
        reply.put("resultMsg", "成功");
        reply.put("engMsg", "Success");
        reply.put("content", content);
        return reply;
    }

    static Map<String, Object> fail(String code, String msg, String engMsg) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", false);
        reply.put("resultCode", code);
        reply.put("resultMsg", msg);
        reply.put("engMsg", engMsg);
        return reply;
    }

    /** The main server's envelope {result, erorrCode, content}, for the pay-setting calls. */
    private static Map<String, Object> result(boolean result, String erorrCode, Object content) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", result);
        reply.put("erorrCode", erorrCode);
        reply.put("content", content);
        return reply;
    }

    // ---------------------------------------------------------------- form calls

    synchronized Object handle(String path, Users.User user, Map<String, String> f) {
        if (user == null) {
            return fail("1000", "登录已失效，请重新登录", "Please log in again");
        }
        if (path.equals("/account/create.json")) {
            account(user);
            return ok(new JsonObject());
        }
        Account a = accounts.get(user.uid);
        if (a == null) {
            return fail("2001", "钱包账户未开通", "No wallet account");
        }
        try {
            return call(path, a, f);
        } catch (WalletError e) {
            if (isMdPath(path)) {
                return result(false, e.code, null);
            }
            return fail(e.code, e.getMessage(), e.engMsg);
        }
    }

    private static boolean isMdPath(String path) {
        return path.startsWith("/payment/") || path.equals("/security/verifyPayPwd.json")
                || path.equals("/security/setPayPwdByLogin.json");
    }

    private Object call(String path, Account a, Map<String, String> f) throws WalletError {
        if (path.equals("/account/detail.json")) {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("userName", a.user.uid);
            c.put("realName", a.realName);
            c.put("identityNo", a.identityNo);
            c.put("mobileNo", a.mobileNo);
            c.put("email", a.user.email);
            c.put("realNameAuth", a.realNameAuth ? "1" : "0");
            c.put("hasPayPwd", a.payPwd != null ? "1" : "0");
            return ok(c);
        } else if (path.equals("/account/preAuth.json")) {
            if (a.realNameAuth) {
                throw new WalletError("2002", "已完成实名认证", "Real-name check already done");
            }
            if (isEmpty(f.get("realName")) || !f.containsKey("identityNo")
                    || !f.get("identityNo").matches("\\d{17}[\\dXx]|\\d{15}")) {
                throw new WalletError("2003", "姓名或身份证号不正确", "Wrong name or identity number");
            }
            checkNewCard(a, f);
            sms(a, "auth", f, f.get("mobileNo"));
            return ok(new JsonObject());
        } else if (path.equals("/account/auth.json")) {
            Map<String, String> p = takePending(a, "auth", f.get("verifyCode"));
            a.realName = p.get("realName");
            a.identityNo = p.get("identityNo");
            a.mobileNo = p.get("mobileNo");
            a.realNameAuth = true;
            bindCard(a, p);
            return ok(new JsonObject());
        } else if (path.equals("/balance/query.json")) {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("availableBalance", String.valueOf(a.balance));
            return ok(c);
        } else if (path.equals("/balance/flow.json")) {
            List<Map<String, Object>> trades = new ArrayList<Map<String, Object>>();
            for (Flow flow : page(reversed(a.flows), f)) {
                Map<String, Object> t = new LinkedHashMap<String, Object>();
                t.put("tradeNo", flow.tradeNo);
                t.put("tradeType", flow.tradeType);
                t.put("oppositeSide", flow.oppositeSide);
                t.put("tranAmount", String.valueOf(flow.amount));
                t.put("actBalance", String.valueOf(flow.balanceAfter));
                t.put("isExpend", flow.expend ? "1" : "0");
                t.put("createTime", time14(flow.time));
                trades.add(t);
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("trades", trades);
            return ok(c);
        } else if (path.equals("/balance/recharge.json")) {
            long amount = amount(f.get("amount"));
            checkPayPwd(a, f.get("payPwd"));
            Card card = card(a, f.get("bindNo"));
            if (!"1".equals(card.product.cardType)) {
                throw new WalletError("3005", "信用卡不能充值", "A credit card cannot recharge the wallet");
            }
            chargeCard(card, amount);
            Trade t = trade(a, "充值", amount, false);
            t.goodsName = "零钱充值";
            t.oppositeSide = card.product.bankName + "(" + card.tail() + ")";
            t.payType = "银行卡";
            finish(t);
            changeBalance(a, amount, t);
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("bankName", card.product.bankName);
            c.put("cardTail", card.tail());
            c.put("amount", String.valueOf(amount));
            return ok(c);
        } else if (path.equals("/balance/withdraw.json")) {
            long amount = amount(f.get("amount"));
            checkPayPwd(a, f.get("payPwd"));
            Card card = card(a, f.get("bindNo"));
            if (!"1".equals(card.product.cardType)) {
                throw new WalletError("3005", "只能提现到储蓄卡", "Withdrawals go to a debit card only");
            }
            if (amount > a.balance) {
                throw new WalletError("3001", "零钱余额不足", "Not enough balance");
            }
            Trade t = trade(a, "提现", amount, true);
            t.goodsName = "零钱提现";
            t.oppositeSide = card.product.bankName + "(" + card.tail() + ")";
            t.payType = "零钱";
            finish(t);
            changeBalance(a, -amount, t);
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("bankName", card.product.bankName);
            c.put("cardTail", card.tail());
            c.put("amount", String.valueOf(amount));
            c.put("receiveTime", time14(System.currentTimeMillis() + 2 * 60 * 60 * 1000L));
            return ok(c);
        } else if (path.equals("/bankCard/cardBin.json")) {
            Product p = product(f.get("bankCard"));
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("bankName", p.bankName);
            c.put("cardType", p.cardType);
            c.put("productId", p.productId);
            c.put("swiftCode", p.swiftCode);
            return ok(c);
        } else if (path.equals("/bankCard/queryBanks.json")) {
            List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
            for (Product p : PRODUCTS) {
                Map<String, Object> c = new LinkedHashMap<String, Object>();
                c.put("bankName", p.bankName);
                c.put("productId", p.productId);
                c.put("swiftCode", p.swiftCode);
                c.put("cardType", p.cardType);
                c.put("dayLimit", (double) p.dayLimit);
                c.put("singleLimit", (double) p.singleLimit);
                c.put("monthLimit", (double) p.monthLimit);
                cards.add(c);
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("cards", cards);
            return ok(c);
        } else if (path.equals("/bankCard/queryCards.json")) {
            // "1": cards that pay (all); "2": cards for recharge and withdrawal (debit only)
            boolean debitOnly = "2".equals(f.get("businessType"));
            List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
            for (Card card : a.cards) {
                if (debitOnly && !"1".equals(card.product.cardType)) {
                    continue;
                }
                Map<String, Object> c = new LinkedHashMap<String, Object>();
                c.put("bindNo", card.bindNo);
                c.put("bankCard", mask(card.number));
                c.put("cardType", card.product.cardType);
                c.put("swiftCode", card.product.swiftCode);
                cards.add(c);
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("cards", cards);
            return ok(c);
        } else if (path.equals("/bankCard/preCreateCard.json")) {
            if (!a.realNameAuth) {
                throw new WalletError("2004", "请先完成实名认证", "Complete the real-name check first");
            }
            checkNewCard(a, f);
            sms(a, "card", f, f.get("mobileNo"));
            return ok(new JsonObject());
        } else if (path.equals("/bankCard/createCard.json")) {
            Card card = bindCard(a, takePending(a, "card", f.get("verifyCode")));
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("bindNo", card.bindNo);
            return ok(c);
        } else if (path.equals("/bankCard/deleteCard.json")) {
            checkPayPwd(a, f.get("payPwd"));
            a.cards.remove(card(a, f.get("bindNo")));
            return ok(f.get("bindNo"));
        } else if (path.equals("/security/payPwdSalt.json")) {
            a.payKey = hex(8);
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("salt", a.salt);
            c.put("payKey", a.payKey);
            return ok(c);
        } else if (path.equals("/security/preInitPayPwd.json")) {
            if (!a.realNameAuth) {
                throw new WalletError("2004", "请先完成实名认证", "Complete the real-name check first");
            }
            if (a.payPwd != null) {
                throw new WalletError("4002", "支付密码已设置", "The payment password is already set");
            }
            checkNewPayPwd(f.get("payPwd"));
            sms(a, "initPwd", f, a.mobileNo);
            return ok(new JsonObject());
        } else if (path.equals("/security/initPayPwd.json")) {
            a.payPwd = takePending(a, "initPwd", f.get("verifyCode")).get("payPwd");
            return ok("");
        } else if (path.equals("/security/modifyPayPwd.json")) {
            checkPayPwd(a, f.get("oldPayPwd"));
            checkNewPayPwd(f.get("newPayPwd"));
            a.payPwd = f.get("newPayPwd");
            return ok(new JsonObject());
        } else if (path.equals("/security/preResetPayPwd.json")) {
            if (!a.realNameAuth || !eq(a.identityNo, f.get("identityNo")) || !eq(a.mobileNo, f.get("mobileNo"))) {
                throw new WalletError("4003", "身份证号或手机号与实名信息不符", "Identity number or mobile does not match");
            }
            sms(a, "resetPwd", f, a.mobileNo);
            return ok(new JsonObject());
        } else if (path.equals("/security/resetPayPwd.json")) {
            checkNewPayPwd(f.get("newPayPwd"));
            takePending(a, "resetPwd", f.get("verifyCode"));
            a.payPwd = f.get("newPayPwd");
            return ok("");
        } else if (path.equals("/security/verifyPayPwd.json")) {
            checkPayPwd(a, f.get("payPwd"));
            return result(true, "", null);
        } else if (path.equals("/security/setPayPwdByLogin.json")) {
            if (Users.check(a.user.uid, f.get("loginPwd")) == null) {
                throw new WalletError("1003", "登录密码错误", "Wrong login password");
            }
            checkNewPayPwd(f.get("newPayPwd"));
            a.payPwd = f.get("newPayPwd");
            return result(true, "", null);
        } else if (path.equals("/payment/setting.json")) {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("tradeChannel", a.tradeChannel);
            c.put("daypayLimit", a.daypayLimit);
            c.put("monthpayLimit", a.monthpayLimit);
            c.put("passwordPay", a.passwordPay);
            c.put("passwordPayLimit", a.passwordPayLimit);
            return result(true, "", c);
        } else if (path.equals("/trade/queryContact.json")) {
            Users.User payee = Users.get(f.get("loginName"));
            if (payee == null) {
                throw new WalletError("5001", "收款人不存在", "No such payee");
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("userCode", account(payee).userCode);
            return ok(c);
        } else if (path.equals("/trade/transfer.json")) {
            long amount = amount(f.get("amount"));
            Account payee = null;
            for (Account other : accounts.values()) {
                if (other.userCode.equals(f.get("payeeUserCode"))) {
                    payee = other;
                }
            }
            if (payee == null) {
                throw new WalletError("5001", "收款人不存在", "No such payee");
            }
            if (payee == a) {
                throw new WalletError("5002", "不能转账给自己", "You cannot transfer to yourself");
            }
            Trade t = trade(a, "转账", amount, true);
            t.goodsName = "转账";
            t.oppositeSide = payee.user.name;
            t.remark = f.containsKey("remark") ? f.get("remark") : "";
            pay(a, t, f.get("payType"), f.get("bindNo"), f.get("payPwd"));
            Trade in = trade(payee, "转账", amount, false);
            in.goodsName = "转账";
            in.oppositeSide = a.user.name;
            in.remark = t.remark;
            in.payType = "零钱";
            finish(in);
            changeBalance(payee, amount, in);
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("tradeNo", t.tradeNo);
            return ok(c);
        } else if (path.equals("/trade/b2c.json")) {
            Trade t = pendingOrder(a, f.get("tradeNo"));
            pay(a, t, f.get("payType"), f.get("bindNo"), f.get("payPwd"));
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("tradeNo", t.tradeNo);
            return ok(c);
        } else if (path.equals("/common/trade.json")) {
            Trade t = orders.get(f.get("tradeNo"));
            if (t == null) {
                throw new WalletError("6001", "订单不存在", "No such order");
            }
            if ("2".equals(f.get("tradeType"))) {
                // 查询：确认支付密码后告知订单状态
                checkPayPwd(a, f.get("payPwd"));
                return ok(t.paid ? "交易成功" : "待支付");
            }
            pay(a, pendingOrder(a, t.tradeNo), f.get("payType"), f.get("bindNo"), f.get("payPwd"));
            return ok(t.tradeNo);
        } else if (path.equals("/trade/orderList.json")) {
            List<Trade> all = reversed(a.trades);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Trade t : page(all, f)) {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("tradeNo", t.tradeNo);
                o.put("outTradeNo", t.tradeNo);
                o.put("descript", t.descript);
                o.put("oppositeSide", t.oppositeSide);
                o.put("tranAmount", String.valueOf(t.amount));
                o.put("payAmount", String.valueOf(t.amount));
                o.put("tradeType", t.tradeType);
                o.put("tradeStatus", t.paid ? "交易成功" : "待支付");
                o.put("createTime", time14(t.createTime));
                o.put("payTime", t.paid ? time14(t.payTime) : "");
                o.put("isExpend", t.expend ? "1" : "0");
                list.add(o);
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("pageNo", f.get("pageNo"));
            c.put("pageSize", f.get("pageSize"));
            c.put("totalCount", String.valueOf(all.size()));
            c.put("orders", list);
            return ok(c);
        } else if (path.equals("/trade/orderDetail.json")) {
            Trade t = null;
            for (Trade mine : a.trades) {
                if (mine.tradeNo.equals(f.get("tradeNo"))) {
                    t = mine;
                }
            }
            if (t == null) {
                throw new WalletError("6001", "订单不存在", "No such order");
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("goodsName", t.goodsName);
            c.put("tradeNo", t.tradeNo);
            c.put("outTradeNo", t.tradeNo);
            c.put("tradeType", t.tradeType);
            c.put("oppositeSide", t.oppositeSide);
            c.put("tranAmount", String.valueOf(t.amount));
            c.put("payAmount", String.valueOf(t.amount));
            c.put("tradeStatus", t.paid ? "交易成功" : "待支付");
            c.put("createTime", time19(t.createTime));
            c.put("payTime", t.paid ? time19(t.payTime) : "");
            c.put("payType", t.payType);
            c.put("descript", t.descript);
            c.put("isExpend", t.expend ? "1" : "0");
            c.put("remark", t.remark);
            return ok(c);
        } else if (path.equals("/mobile/query.json")) {
            String mobileNo = f.get("mobileNo");
            Map<String, Object> realAmounts = new LinkedHashMap<String, Object>();
            for (String face : (f.containsKey("amounts") ? f.get("amounts") : "").split(",")) {
                if (!face.isEmpty()) {
                    realAmounts.put(face, String.valueOf(topUpPrice(amount(face))));
                }
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("area", carrier(mobileNo));
            c.put("realAmounts", realAmounts);
            return ok(c);
        } else if (path.equals("/mobile/recharge.json")) {
            String mobileNo = f.get("mobileNo");
            carrier(mobileNo);
            long face = amount(f.get("amount"));
            long price = topUpPrice(face);
            if (amount(f.get("realAmount")) != price) {
                throw new WalletError("7002", "充值价格已变动，请重新查询", "The price has changed, please query again");
            }
            Trade t = trade(a, "话费充值", price, true);
            t.goodsName = "话费充值" + new BigDecimal(face).movePointLeft(2).stripTrailingZeros().toPlainString() + "元";
            t.oppositeSide = mobileNo;
            t.descript = mobileNo;
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("tradeNo", t.tradeNo);
            return ok(c);
        } else if (path.equals("/mxCard/balance.json")) {
            checkEcard(a, f, String.format("mxUserName=%s&personId=%s&seqNo=%s",
                    f.get("mxUserName"), f.get("personId"), f.get("seqNo")));
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("balance", String.valueOf(a.ecardBalance));
            return ok(c);
        } else if (path.equals("/mxCard/recharge.json")) {
            checkEcard(a, f, String.format("amount=%s&mxUserName=%s&personId=%s&seqNo=%s",
                    f.get("amount"), f.get("mxUserName"), f.get("personId"), f.get("seqNo")));
            Trade t = trade(a, "一卡通充值", amount(f.get("amount")), true);
            t.goodsName = "一卡通充值";
            t.oppositeSide = "一卡通(" + f.get("personId") + ")";
            t.target = "ecard";
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("tradeNo", t.tradeNo);
            return ok(c);
        }
        return null;
    }

    /** A merchant's order for a user (payer, amount in cents, goodsName), left pending until paid. */
    synchronized Object merchantOrder(Map<String, String> f) {
        Users.User payer = Users.get(f.get("payer"));
        if (payer == null) {
            return fail("5001", "付款人不存在", "No such payer");
        }
        long amount;
        try {
            amount = amount(f.get("amount"));
        } catch (WalletError e) {
            return fail(e.code, e.getMessage(), e.engMsg);
        }
        Trade t = trade(account(payer), "消费", amount, true);
        t.goodsName = f.containsKey("goodsName") ? f.get("goodsName") : "消费";
        t.oppositeSide = t.goodsName;
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        c.put("tradeNo", t.tradeNo);
        return ok(c);
    }

    // ---------------------------------------------------------------- JSON calls

    synchronized Object handleJson(String path, Users.User user, JsonObject json) {
        if (user == null) {
            return result(false, "1000", null);
        }
        Account a = accounts.get(user.uid);
        if (a == null) {
            return result(false, "1004", null);
        }
        if (path.equals("/payment/updateSetting.json")) {
            if (json.has("username") && !user.uid.equals(json.get("username").getAsString())) {
                return result(false, "1004", null);
            }
            if (json.has("tradeChannel")) {
                a.tradeChannel = json.get("tradeChannel").getAsString();
            }
            a.daypayLimit = json.has("daypayLimit") ? json.get("daypayLimit").getAsDouble() : a.daypayLimit;
            a.monthpayLimit = json.has("monthpayLimit") ? json.get("monthpayLimit").getAsDouble() : a.monthpayLimit;
            a.passwordPay = json.has("passwordPay") && json.get("passwordPay").getAsBoolean();
            a.passwordPayLimit = json.has("passwordPayLimit") ? json.get("passwordPayLimit").getAsDouble() : 0;
            return result(true, "", null);
        }
        // /order/submit.json: an order paid through Alipay or WeChat Pay, which credits the
        // balance only when the payment service reports it paid
        long amount;
        try {
            amount = new BigDecimal(json.get("orderPrice").getAsString()).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return result(false, "7001", null);
        }
        if (amount <= 0) {
            return result(false, "7001", null);
        }
        Trade t = trade(a, "充值", amount, false);
        t.goodsName = json.has("orderInfo") ? json.get("orderInfo").getAsString() : "钱包充值";
        t.target = "thirdParty";
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        c.put("orderNo", t.tradeNo);
        c.put("timeStamp", String.valueOf(t.createTime / 1000));
        return result(true, "", c);
    }

    // ---------------------------------------------------------------- used by LuckyMoney

    /** The user's account; opened on first use (a user who receives money has one). */
    synchronized Account account(Users.User user) {
        Account a = accounts.get(user.uid);
        if (a == null) {
            a = new Account(user, "U" + (++seq), hex(8));
            accounts.put(user.uid, a);
        }
        return a;
    }

    /**
     * Charges a red envelope to the sender: from the balance (payType "1") or a bound card ("2"),
     * with the pay password hash. Returns the trade number.
     */
    synchronized String payLuckyMoney(Users.User user, long amount, String payType, String bindNo, String payPwd,
                                      String descript) throws WalletError {
        Account a = accounts.get(user.uid);
        if (a == null) {
            throw new WalletError("2001", "钱包账户未开通", "No wallet account");
        }
        Trade t = trade(a, "红包", amount, true);
        t.goodsName = "发红包";
        t.oppositeSide = "红包";
        t.descript = descript;
        try {
            pay(a, t, payType, bindNo, payPwd);
        } catch (WalletError e) {
            a.trades.remove(t);
            orders.remove(t.tradeNo);
            throw e;
        }
        return t.tradeNo;
    }

    /** Credits an opened red-envelope share to the receiver's balance. */
    synchronized void receiveLuckyMoney(Users.User user, long amount, String senderName) {
        Account a = account(user);
        Trade t = trade(a, "红包", amount, false);
        t.goodsName = "收红包";
        t.oppositeSide = senderName;
        t.payType = "零钱";
        finish(t);
        changeBalance(a, amount, t);
    }

    // ---------------------------------------------------------------- helpers

    private Trade trade(Account a, String type, long amount, boolean expend) {
        Trade t = new Trade();
        t.tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
        t.owner = a.user.uid;
        t.tradeType = type;
        t.goodsName = type;
        t.amount = amount;
        t.expend = expend;
        a.trades.add(t);
        orders.put(t.tradeNo, t);
        return t;
    }

    private static void finish(Trade t) {
        t.paid = true;
        t.payTime = System.currentTimeMillis();
    }

    private Trade pendingOrder(Account a, String tradeNo) throws WalletError {
        Trade t = orders.get(tradeNo);
        if (t == null || !t.owner.equals(a.user.uid)) {
            throw new WalletError("6001", "订单不存在", "No such order");
        }
        if (t.paid) {
            throw new WalletError("6002", "订单已支付", "The order is already paid");
        }
        if ("thirdParty".equals(t.target)) {
            throw new WalletError("6003", "该订单须通过第三方支付", "This order is paid through its payment service");
        }
        return t;
    }

    /** Pays an order from the balance ("1") or a bound card ("2"). */
    private void pay(Account a, Trade t, String payType, String bindNo, String payPwd) throws WalletError {
        checkPayPwd(a, payPwd);
        if (t.amount <= 0) {
            throw new WalletError("3002", "金额不正确", "Wrong amount");
        }
        if ("2".equals(payType)) {
            Card card = card(a, bindNo);
            chargeCard(card, t.amount);
            t.payType = card.product.bankName + "(" + card.tail() + ")";
            finish(t);
        } else if ("1".equals(payType)) {
            if (t.amount > a.balance) {
                throw new WalletError("3001", "零钱余额不足", "Not enough balance");
            }
            t.payType = "零钱";
            finish(t);
            changeBalance(a, -t.amount, t);
        } else {
            throw new WalletError("3003", "支付方式不正确", "Wrong payment type");
        }
        if ("ecard".equals(t.target)) {
            a.ecardBalance += t.amount;
        }
    }

    private static void changeBalance(Account a, long delta, Trade t) {
        a.balance += delta;
        Flow flow = new Flow();
        flow.tradeNo = t.tradeNo;
        flow.tradeType = t.tradeType;
        flow.oppositeSide = t.oppositeSide;
        flow.amount = Math.abs(delta);
        flow.balanceAfter = a.balance;
        flow.expend = delta < 0;
        a.flows.add(flow);
    }

    private void chargeCard(Card card, long amount) throws WalletError {
        if (amount > card.product.singleLimit) {
            throw new WalletError("3004", "超过银行卡单笔限额", "Over the card's single limit");
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (!today.equals(card.chargeDay)) {
            card.chargeDay = today;
            card.chargedThatDay = 0;
        }
        if (card.chargedThatDay + amount > card.product.dayLimit) {
            throw new WalletError("3004", "超过银行卡单日限额", "Over the card's day limit");
        }
        card.chargedThatDay += amount;
    }

    private static Card card(Account a, String bindNo) throws WalletError {
        for (Card card : a.cards) {
            if (card.bindNo.equals(bindNo)) {
                return card;
            }
        }
        throw new WalletError("3006", "银行卡不存在", "No such card");
    }

    private static Product product(String bankCard) throws WalletError {
        if (bankCard != null && bankCard.matches("\\d{16,19}")) {
            for (Product p : PRODUCTS) {
                if (bankCard.startsWith(p.bin)) {
                    return p;
                }
            }
        }
        throw new WalletError("3007", "暂不支持该银行卡", "This card is not supported");
    }

    private static void checkNewCard(Account a, Map<String, String> f) throws WalletError {
        Product p = product(f.get("bankCard"));
        if (!p.productId.equals(f.get("productId"))) {
            throw new WalletError("3008", "卡号与卡种不符", "The card number does not match its kind");
        }
        if ("2".equals(p.cardType) && (!f.containsKey("cvv") || !f.get("cvv").matches("\\d{3}")
                || !f.containsKey("expireDate") || !f.get("expireDate").matches("\\d{4}"))) {
            throw new WalletError("3009", "请填写信用卡安全码和有效期", "Enter the card's CVV and expiry date");
        }
        if (f.get("mobileNo") == null || !f.get("mobileNo").matches("1\\d{10}")) {
            throw new WalletError("3010", "手机号不正确", "Wrong mobile number");
        }
        for (Card card : a.cards) {
            if (card.number.equals(f.get("bankCard"))) {
                throw new WalletError("3011", "该银行卡已绑定", "This card is already bound");
            }
        }
    }

    private Card bindCard(Account a, Map<String, String> f) throws WalletError {
        Card card = new Card();
        card.bindNo = "B" + (++seq);
        card.number = f.get("bankCard");
        card.product = product(card.number);
        card.mobileNo = f.get("mobileNo");
        a.cards.add(card);
        return card;
    }

    private static void sms(Account a, String kind, Map<String, String> data, String mobileNo) {
        a.pendingKind = kind;
        a.pending = new HashMap<String, String>(data);
        System.out.println("[wallet stand-in] SMS to " + mobileNo + ": verification code " + SMS_CODE);
    }

    private static Map<String, String> takePending(Account a, String kind, String verifyCode) throws WalletError {
        if (!kind.equals(a.pendingKind)) {
            throw new WalletError("4004", "请先获取短信验证码", "Ask for the SMS code first");
        }
        if (!SMS_CODE.equals(verifyCode)) {
            throw new WalletError("4005", "短信验证码错误", "Wrong SMS code");
        }
        Map<String, String> data = a.pending;
        a.pendingKind = null;
        a.pending = null;
        return data;
    }

    /** payPwd must be md5(md5(pwd + salt) + payKey), with the payKey of the last payPwdSalt. */
    private static void checkPayPwd(Account a, String payPwd) throws WalletError {
        if (a.payPwd == null) {
            throw new WalletError("1002", "尚未设置支付密码", "No payment password set");
        }
        if (payPwd == null || !payPwd.equals(md5(md5(a.payPwd + a.salt) + a.payKey))) {
            throw new WalletError("1001", "支付密码错误", "Wrong payment password");
        }
    }

    private static void checkNewPayPwd(String payPwd) throws WalletError {
        if (payPwd == null || !payPwd.matches("\\d{6}")) {
            throw new WalletError("4001", "支付密码须为6位数字", "The payment password is 6 digits");
        }
    }

    private static void checkEcard(Account a, Map<String, String> f, String signed) throws WalletError {
        if (!eq(f.get("sign"), md5(md5(signed) + ECARD_KEY))) {
            throw new WalletError("8001", "签名错误", "Bad signature");
        }
        if (!a.user.uid.equals(f.get("mxUserName")) || !a.user.employeeNo.equals(f.get("personId"))) {
            throw new WalletError("8002", "一卡通信息不符", "The campus card does not match this user");
        }
    }

    private static long amount(String cents) throws WalletError {
        try {
            long amount = Long.parseLong(cents);
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new WalletError("3002", "金额不正确", "Wrong amount");
    }

    /** a top-up costs 99.5% of its face value */
    private static long topUpPrice(long face) {
        return face * 995 / 1000;
    }

    private static String carrier(String mobileNo) throws WalletError {
        if (mobileNo == null || !mobileNo.matches("1\\d{10}")) {
            throw new WalletError("7001", "手机号不正确", "Wrong mobile number");
        }
        String prefix = mobileNo.substring(0, 3);
        if ("130 131 132 145 155 156 166 175 176 185 186".contains(prefix)) {
            return "中国联通";
        }
        if ("133 149 153 173 177 180 181 189 199".contains(prefix)) {
            return "中国电信";
        }
        return "中国移动";
    }

    private static <T> List<T> page(List<T> all, Map<String, String> f) throws WalletError {
        int pageNo;
        int pageSize;
        try {
            pageNo = Integer.parseInt(f.get("pageNo"));
            pageSize = Integer.parseInt(f.get("pageSize"));
        } catch (NumberFormatException e) {
            throw new WalletError("9001", "分页参数不正确", "Wrong page");
        }
        int from = Math.max(0, (pageNo - 1) * pageSize);
        if (pageSize <= 0 || from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> result = new ArrayList<T>(list);
        Collections.reverse(result);
        return result;
    }

    private static String mask(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(number.substring(number.length() - 4)).toString();
    }

    static String time14(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ms));
    }

    static String time19(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** MD5 as lower-case hex of the UTF-8 bytes, as the app's MD5Util.getMd5. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
