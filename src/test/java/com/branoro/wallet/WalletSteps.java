package com.branoro.wallet;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SettingActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.activity.PackActivity_;
import com.branoro.wallet.activity.PayActivity_;
import com.branoro.wallet.activity.RealNameActivity_;
import com.branoro.wallet.activity.RealNameCerActivity_;
import com.branoro.wallet.activity.RealNameCodeActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;
import com.branoro.wallet.model.CardBinInfo;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.LoginActivity_;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

/** The steps the wallet tests share: the app's start, a login, the wallet home, typing. */
public final class WalletSteps {

    private WalletSteps() {
    }

    /** Me tab, then Wallet. */
    public static WalletActivity_ openWallet(AndroidHost host, MainActivity_ main) {
        main.findViewById(R.id.me_rbtn).performClick();
        host.step();
        host.current().findViewById(R.id.mc_wallet_btn).performClick();
        return host.waitForScreen(WalletActivity_.class, 5000);
    }

    /** Taps the wallet home's grid cell with this name (the module grid of WalletAppFragment). */
    public static void openGridItem(AndroidHost host, WalletActivity_ wallet, final String name) {
        final android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) wallet.findViewById(R.id.dynamicGridView);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AndroidHost.findText(grid, name) != null;
            }
        }, 10000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (AndroidHost.findText(cell, name) != null) {
                grid.performItemClick(cell, grid.getFirstVisiblePosition() + i, grid.getItemIdAtPosition(i));
                host.step();
                return;
            }
        }
        throw new AssertionError("no \"" + name + "\" in the wallet grid: " + AndroidHost.text(grid));
    }

    /** Clicks the list row (of any AdapterView in the shown dialog or on the top screen) that shows this text. */
    public static void clickItem(AndroidHost host, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = dialog != null && dialog.isShowing() ? row(dialog.getWindow().getDecorView(), text) : null;
        if (row == null) {
            row = row(host.current().getWindow().getDecorView(), text);
        }
        if (row == null) {
            throw new AssertionError("no list row shows \"" + text + "\" on " + host.screen());
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.step();
    }

    private static View row(View v, String text) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v.getParent() instanceof android.widget.AdapterView && AndroidHost.findText(v, text) != null) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = row(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls every list on the top screen to its last row, as a user swipes up to the end. */
    public static void scrollToEnd(AndroidHost host) {
        scrollToEnd(host.current().getWindow().getDecorView());
        host.step();
    }

    /** Waits until a list row shows this text, scrolling the lists to their end as rows come. */
    public static void waitForRow(final AndroidHost host, final String text, long ms) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                scrollToEnd(host.current().getWindow().getDecorView());
                return host.screen().contains("[" + text + "]");
            }
        }, ms)) {
            throw new AssertionError("no row shows \"" + text + "\" on " + host.screen());
        }
    }

    private static void scrollToEnd(View v) {
        if (v instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) v;
            list.setSelection(list.getCount() - 1);
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                scrollToEnd(g.getChildAt(i));
            }
        }
    }

    /** Waits for a shown dialog that says this, and returns it. */
    public static Dialog waitForDialog(AndroidHost host, final String text, long ms) {
        boolean shown = host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && AndroidHost.text(d.getWindow().getDecorView()).contains(text);
            }
        }, ms);
        if (!shown) {
            throw new AssertionError("no dialog says \"" + text + "\" over " + host.screen());
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the button of the latest dialog that shows this text. */
    public static void clickInDialog(AndroidHost host, String button) {
        View v = AndroidHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        if (v == null) {
            throw new AssertionError("the dialog has no \"" + button + "\"");
        }
        v.performClick();
        host.step();
    }

    /** Types digits on the wallet keyboard into the password grid, as KeyboardBean does per key. */
    public static void typePassword(AndroidHost host, GridPasswordView grid, String digits) {
        for (char c : digits.toCharArray()) {
            EditText input = grid.getInputView();
            input.getText().insert(input.getSelectionStart(), Character.toString(c));
        }
        host.step();
    }

    /** On the pay screen: waits for its password panel (amount shown), then types the password. */
    public static PayActivity_ payWithPassword(AndroidHost host, String password) {
        final PayActivity_ pay = host.waitForScreen(PayActivity_.class, 5000);
        boolean shown = host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView amount = (TextView) pay.findViewById(R.id.input_pwd_amount);
                return pay.findViewById(R.id.pay_input_layout).isShown() && amount.getText().length() > 0;
            }
        }, 10000);
        if (!shown) {
            throw new AssertionError("no password panel on " + host.screen());
        }
        typePassword(host, (GridPasswordView) pay.findViewById(R.id.gpv_normal), password);
        return pay;
    }

    /** Waits until a toast with this text has been shown (since the test began). */
    public static void waitForToast(AndroidHost host, final String text, long ms) {
        boolean shown = host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, ms);
        if (!shown) {
            throw new AssertionError("no toast \"" + text + "\"; the last was \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** alice's account made ready (readyAccount) with her debit card and pay password 135790. */
    public static WalletBean_ aliceAccount(AndroidHost host) {
        return readyAccount(host, "Alice Chen", "110101199001011234", "6222020000000001", "13800000001", "135790");
    }

    /**
     * The account's first steps, through the app's own wallet bean as its screens call it: real-name
     * check with this debit card (the SMS code the stand-in sent), then the pay password.
     */
    public static WalletBean_ readyAccount(AndroidHost host, String realName, String identityNo, String card, String mobile,
                                    String payPwd) {
        WalletBean_ wallet = WalletBean_.getInstance_(host.app());
        wallet.accountCreate();
        CardBinInfo bin = wallet.getCardBinInfo(card);
        if (!wallet.preAuth(realName, identityNo, card, bin.getProductId(), mobile, null, null)
                || !wallet.auth(WalletServer.smsCode())) {
            throw new AssertionError("real-name check refused");
        }
        if (payPwd != null && (!wallet.preInitPayPwd(payPwd) || !wallet.initPayPwd(WalletServer.smsCode()))) {
            throw new AssertionError("pay password refused");
        }
        wallet.refreshAccountDetail();
        wallet.queryCards("1");
        wallet.queryCards("2");
        return wallet;
    }

    /** Puts this many yuan from the first bound card into the balance, through the app's wallet bean. */
    public static void recharge(WalletBean_ wallet, String cents, String payPwd) {
        String bindNo = wallet.queryCards("2").getCards().get(0).getBindNo();
        if (wallet.recharge(cents, bindNo, payPwd) == null) {
            throw new AssertionError("recharge refused");
        }
    }

    /** Me tab, Settings, Sign out: back on the login screen, where another user signs in. */
    public static MainActivity_ switchUser(AndroidHost host, String uid, String password) {
        while (!(host.current() instanceof MainActivity_)) {
            host.current().finish();
            host.step();
        }
        Activity signedOut = host.current();
        signedOut.findViewById(R.id.me_rbtn).performClick();
        host.step();
        signedOut.findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_logout_btn).performClick();
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 30000);
        // the login screen clears the task (FLAG_ACTIVITY_CLEAR_TASK), which the host does not do:
        // the signed-out main screen closes, so its fragments hear no more events
        signedOut.finish();
        host.step();
        ((EditText) login.findViewById(R.id.login_username_et)).setText(uid);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        // an envelope sent to this user may open over the main screen as soon as it shows
        final List<MainActivity_> signedIn = watchCreated(host, MainActivity_.class);
        login.findViewById(R.id.login).performClick();
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !signedIn.isEmpty();
            }
        }, 30000);
        return signedIn.isEmpty() ? host.waitForScreen(MainActivity_.class, 1) : signedIn.get(0);
    }

    /** Every screen of this class created from now on, in order (the host shows only the top one). */
    public static <T extends Activity> List<T> watchCreated(AndroidHost host, final Class<T> cls) {
        final List<T> created = new CopyOnWriteArrayList<T>();
        host.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle state) {
                if (cls.isInstance(a)) {
                    created.add(cls.cast(a));
                }
            }

            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        return created;
    }

    public static MainActivity_ aliceAnswersBobWithAnEnvelope(AndroidHost host, String yuan) {
        return aliceAnswersBobWithAnEnvelope(host, yuan, true);
    }

    /**
     * Bob lets envelopes open by themselves (Settings) if autoOpen, and writes to alice; alice
     * answers in their chat with an envelope of this many yuan. Her balance is empty, so the pay
     * screen's chooser offers her card. Returns her main screen; her chat with bob is on top.
     */
    public static MainActivity_ aliceAnswersBobWithAnEnvelope(AndroidHost host, String yuan, boolean autoOpen) {
        MainActivity_ main = SignedIn.main(host, "bob", "bob123");
        readyAccount(host, "Bob Li", "110101199202022345", "6228480000000004", "13800000002", "246810");
        if (autoOpen) {
            main.findViewById(R.id.me_rbtn).performClick();
            host.step();
            main.findViewById(R.id.mc_setting_btn).performClick();
            SettingActivity_ setting = host.waitForScreen(SettingActivity_.class, 5000);
            ((CompoundButton) setting.findViewById(R.id.setting_redpack_cb)).setChecked(true);
            setting.finish();
            host.step();
        }
        main.findViewById(R.id.message_rbtn).performClick();
        host.step();
        main.findViewById(R.id.create_chat).performClick();
        host.waitForScreen(ContactChooserActivity_.class, 5000);
        searchInChooser(host, "Alice", "Alice Chen");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 10000);
        // bob's role lets him call from the chat's panel
        host.clickText("Add");
        waitForText(host, "[Red packet]", 5000);
        if (AndroidHost.findText(chat.findViewById(R.id.extend_container), "Call") == null) {
            throw new AssertionError("bob's panel offers no Call: " + host.screen());
        }
        setText(chat.getWindow().getDecorView(), R.id.edit_input_text, "Lunch money?");
        chat.findViewById(R.id.button_send).performClick();
        host.settle(1000);

        main = switchUser(host, "alice", "alice123");
        aliceAccount(host);
        main.findViewById(R.id.message_rbtn).performClick();
        waitForText(host, "Lunch money?", 20000);
        clickItem(host, "Bob Li");
        chat = host.waitForScreen(ChatActivity_.class, 10000);
        host.clickText("Add");
        waitForText(host, "[Red packet]", 5000);
        if (AndroidHost.findText(chat.findViewById(R.id.extend_container), "Call") != null) {
            throw new AssertionError("alice has no call role, yet her panel offers Call: " + host.screen());
        }
        host.clickText("Red packet");
        CreateActivity_ create = host.waitForScreen(CreateActivity_.class, 5000);
        if (host.screen().contains("[Lucky]") || host.screen().contains("[Directed]")) {
            throw new AssertionError("an envelope to one person offers other types: " + host.screen());
        }
        setText(create.getWindow().getDecorView(), R.id.total_et, yuan);
        host.step();
        create.findViewById(R.id.summit_btn).performClick();
        waitForDialog(host, "工商银行 Debit card (0001)", 10000);
        clickItem(host, "工商银行 Debit card (0001)");
        payWithPassword(host, "135790");
        host.waitForScreen(PackActivity_.class, 10000);
        host.clickText("Send");
        host.waitForScreen(ChatActivity_.class, 10000);
        waitForText(host, "[[Red packet]]", 10000);
        return main;
    }

    /** Wallet, Red envelopes, My red packets, then "Sent" or "Received". */
    public static void openMyEnvelopes(AndroidHost host, MainActivity_ main, String list) {
        openGridItem(host, openWallet(host, main), "Red envelopes");
        host.waitForScreen(com.branoro.luckymoney.activity.MainActivity_.class, 30000);
        host.clickText("My red packets");
        host.clickText(list);
    }

    /** In the contact chooser: search for the name, tick the person, OK. */
    public static void choosePerson(AndroidHost host, String query, String name) {
        searchInChooser(host, query, name);
        host.current().findViewById(R.id.ok).performClick();
        host.step();
    }

    /**
     * In the contact chooser: searches the local directory for the name (filled from the
     * organisation once it has loaded after the login, so the search is typed again until then) and
     * taps the person.
     */
    public static void searchInChooser(final AndroidHost host, String query, final String name) {
        host.current().findViewById(R.id.search_layout).performClick();
        host.step();
        long end = System.currentTimeMillis() + 20000;
        boolean found = false;
        while (!found && System.currentTimeMillis() < end) {
            setText(host.current().getWindow().getDecorView(), R.id.search, "");
            setText(host.current().getWindow().getDecorView(), R.id.search, query);
            found = host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.screen().contains("[" + name + "]");
                }
            }, 2000);
        }
        clickItem(host, name);
    }

    /**
     * Binds a debit card from the card number screen that is opening: the number, the bank it
     * shows, the phone, the terms and the SMS code.
     */
    public static void bindDebitCard(AndroidHost host, String number, String bank) {
        RealNameActivity_ card = host.waitForScreen(RealNameActivity_.class, 5000);
        setText(card.getWindow().getDecorView(), R.id.real_card_no, number);
        card.findViewById(R.id.verify_code_next).performClick();
        RealNameCerActivity_ holder = host.waitForScreen(RealNameCerActivity_.class, 10000);
        waitForText(host, bank, 2000);
        setText(holder.getWindow().getDecorView(), R.id.real_phone_no, "13800000001");
        ((CompoundButton) holder.findViewById(R.id.real_agree_check)).setChecked(true);
        holder.findViewById(R.id.verify_code_next).performClick();
        RealNameCodeActivity_ code = host.waitForScreen(RealNameCodeActivity_.class, 10000);
        setText(code.getWindow().getDecorView(), R.id.input_verify_code, WalletServer.smsCode());
        code.findViewById(R.id.verify_code_next).performClick();
    }

    public static void waitForText(final AndroidHost host, final String text, long ms) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.screen().contains(text);
            }
        }, ms)) {
            throw new AssertionError("\"" + text + "\" does not show on " + host.screen());
        }
    }

    public static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
