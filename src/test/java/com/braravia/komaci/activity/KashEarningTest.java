/*
 * Robolectric tests that go from profile settings into kash earnings and on to the kash out form.
 * They check the texts on screen and the records kept in `StandIns.data()`. `openKashEarnings`
 * must run first; `fillKashOut` then starts from the screen it returns. The `texts` helper
 * flattens every visible `TextView` under a view into bracketed pieces in child order, so whole
 * rows can be compared as one string. Kash out results are passed back by hand with
 * `receiveResult`, after which the balance text and the stored user and history records are
 * checked.
 */
package com.braravia.komaci.activity;

import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.pull;
import static com.braravia.komaci.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.model.KashOutHistory;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StandIns;

/**
 * Kash earnings from Settings: the transactions and history tabs, kash out to a bank account, and a
 * history row's info, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KashEarningTest {

    /**
     * JUnit makes a new instance for each test, so this starts as null in every test. It is kept
     * so that a second `openKashEarnings` in the same test reuses the same settings screen.
     */
    private ProfileSettingsActivity settings;

    /** Settings → "Kash earnings", until both tabs have their first page. */
    private KashEarningActivity openKashEarnings() throws Exception {
        if (settings == null) {
            settings = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        }
        // Opens the settings entry found by this string key. `Host.startNext` then takes the
        // screen that the tap started.
        openEntry(settings, "profile_setting_kash_earnings");
        KashEarningActivity kash = (KashEarningActivity) Host.startNext(null);
        // The history panel must exist first, because `texts` also returns "" for a missing view.
        // Once both loading-state panels show no visible text, both tabs have loaded.
        assertTrue(Host.runUntil(() -> kash.findViewById(R.id.panel_loading_state_history) != null
                && texts(kash, R.id.panel_loading_state_transaction).isEmpty() && texts(kash, R.id.panel_loading_state_history).isEmpty(), 15000));
        // The user reads it a moment (the app's buttons drop taps in their first 800 ms).
        Host.run(1000);
        return kash;
    }

    /** The visible texts of a view and its children, each in brackets. */
    private static String texts(View view) {
        // Missing or non-visible views add nothing, and their children are skipped too. Hidden
        // loading panels and footers therefore drop out of the string.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ListView) {
            // Makes the `ListView` create its row views, so the loop below has children to walk.
            shadowOf((ListView) view).populateItems();
        }
        // A `TextView`'s own text comes first, and then its children are walked depth-first. For
        // example, a group holding texts "A" and "B" gives "[A][B]", and an empty `TextView` gives
        // "[]".
        StringBuilder all = new StringBuilder(view instanceof TextView ? "[" + ((TextView) view).getText() + "]" : "");
        // The `instanceof` check is part of the loop condition, so a view that is not a group
        // never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String texts(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    /**
     * Taps kash out on the earnings screen, waits for the bank spinner's adapter, picks the item
     * at index 1 and fills the name, ID number and the given account number. The caller then taps
     * or reads the form.
     */
    private static KashOutActivity fillKashOut(KashEarningActivity kash, String account) throws Exception {
        kash.findViewById(R.id.imageView_kash_out).performClick();
        KashOutActivity out = (KashOutActivity) Host.startNext(null);
        Spinner banks = out.findViewById(R.id.spinner_bank);
        assertTrue(Host.runUntil(() -> banks.getAdapter() != null, 15000));
        // Confirms which bank index 1 holds before it is selected, so the history and spinner
        // texts checked later can name it.
        assertEquals("Maybank", banks.getAdapter().getItem(1).toString());
        banks.setSelection(1);
        ((EditText) out.findViewById(R.id.editText_name_as_ic)).setText("Aisyah binti Rahman");
        ((EditText) out.findViewById(R.id.editText_ic_number)).setText("940312-10-5566");
        ((EditText) out.findViewById(R.id.editText_bank_account_number)).setText(account);
        // Lets 300 ms of scheduled work run after the typing, before the caller checks or taps the
        // form.
        Host.run(300);
        return out;
    }

    @Test
    public void transactionsAndHistoryShowTheStandInsRows() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        KashEarningActivity kash = openKashEarnings();

        // The balance is checked once both tabs have loaded, before any kash out.
        assertEquals("$480", ((TextView) kash.findViewById(R.id.textView_kash_earning)).getText().toString());
        String transactions = texts(kash, R.id.listView_transaction);
        // The first transaction row is matched as a prefix: its title, amount, then date and type
        // in one text. The type label comes from the app's strings.
        assertTrue(transactions, transactions.startsWith("[Stories from the cafe][K$ 120][16 Feb 2020 | " + TestApp.text("transaction_type_sponsorship") + "]"));
        assertTrue(transactions, transactions.contains("[Kash out][- K$ 100]"));
        // The sixth transaction must not be on screen yet; it comes only with page 2.
        assertFalse(transactions, transactions.contains("Year-end treats"));
        // The sixth transaction is on page 2, loaded when the list is scrolled to its end.
        ListView list = kash.findViewById(R.id.listView_transaction);
        // Selecting the last item scrolls the list to its end, and that is what asks for the next
        // page.
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.runUntil(() -> texts(list).contains("[Year-end treats][K$ 300]"), 15000));
        // The cash-out footer is back under the last page, with its status legend.
        assertTrue(texts(list).contains("[" + TestApp.text("cash_out_pending_desc") + "]"));

        SmartTabLayout tabs = kash.findViewById(R.id.tabLayout_kash_earning);
        // The tab strip must hold exactly two labels, in this order.
        assertEquals("[" + TestApp.text("profile_setting_transations") + "][" + TestApp.text("profile_setting_history") + "]", texts(tabs));
        tabs.getTabAt(1).performClick();
        Host.run(300);
        // Tapping the second tab must move the pager to index 1 and give that tab's label the
        // general text color.
        assertEquals(1, ((ViewPager) kash.findViewById(R.id.viewPager_kash_earning)).getCurrentItem());
        assertEquals(kash.getColor(R.color.color_general_text), ((TextView) tabs.getTabAt(1).findViewById(R.id.textView_tab)).getCurrentTextColor());
        String history = texts(kash, R.id.listView_history);
        // The first history row is matched in this order: name, amount, date, bank, account
        // number, and a status from the app's strings.
        assertTrue(history, history.startsWith("[Aisyah binti Rahman][K$ 100][20 Dec 2019][Maybank][112233445566][" + TestApp.text("transaction_paid") + "]"));
        assertTrue(history, history.contains("[K$ 50][15 Nov 2019][Maybank][112233445500][" + TestApp.text("transaction_unsuccessful") + "]"));
        // The cash out legend text is read from the variables held by `SingletonUtil`, not from
        // the app's string table.
        assertTrue(history, history.contains("[" + com.braravia.komaci.util.SingletonUtil.getInstance().getVariable().getCashOutText() + "]"));
    }

    @Test
    public void pullingTheHistoryAgainWhileItReloadsShowsEachRowOnce() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        ListView list = openKashEarnings().findViewById(R.id.listView_history);
        // Here the `SwipeRefreshLayout` is the grandparent of the history list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent().getParent();
        // Pulling twice in a row starts a second reload while the first is still running.
        pull(swipe);
        pull(swipe);
        assertTrue(Host.runUntil(() -> list.getVisibility() == View.VISIBLE, 15000));
        // One more second gives a late reply time to add rows, so any duplicates would show up in
        // the count.
        Host.run(1000);
        // The footer wraps the list's adapter in a `HeaderViewListAdapter`. The wrapped adapter
        // counts only real history rows, so 2 means each stored row appears once.
        assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void aHistoryRowOpensKashOutInfoWithItsInfo() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        KashEarningActivity kash = openKashEarnings();

        ((ListView) kash.findViewById(R.id.listView_history)).getChildAt(0).findViewById(R.id.textView_view_more_info).performClick();
        KashOutInfoActivity info = (KashOutInfoActivity) Host.startNext(null);

        assertEquals(TestApp.text("kash_out_info_title"), ((TextView) info.findViewById(R.id.textView_toolbar_title)).getText().toString());
        // The info list shows a kash out row, a row with an empty text (the "[]"), and a surcharge
        // row with its note.
        assertEquals("[Kash out][K$ 100][][Surcharge][K$ -2][Bank transfer fee]", texts(info, R.id.listView_kash_out_info));
    }

    @Test
    public void kashOutWithValidDetailsLowersTheBalanceAndAddsAHistoryRow() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        KashEarningActivity kash = openKashEarnings();
        KashOutActivity out = fillKashOut(kash, "112233445566");
        // The form pays out the amount it shows, 120. After the payout, 480 minus 120 gives the
        // 360 checked below.
        assertEquals("[MYR 120]", texts(out, R.id.textView_kash_out_amount));
        out.findViewById(R.id.imageView_kash_out).performClick();

        Dialog dialog = dialog();
        assertEquals("Kash out requested", text(dialog, R.id.textView_dialog_title));
        dialog.findViewById(R.id.textView_dialog_button).performClick();
        // Confirming the success dialog must close the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(out).getResultCode());
        assertTrue(out.isFinishing());
        // Robolectric does not pass the result on by itself, so the test hands the form's result
        // to the earnings screen.
        shadowOf(kash).receiveResult(out.getIntent(), Activity.RESULT_OK, shadowOf(out).getResultIntent());
        assertEquals("$360", ((TextView) kash.findViewById(R.id.textView_kash_earning)).getText().toString());

        JsonObject user = TestApp.storedUser("aisyah@example.com");
        // On the server, `k_earnings` drops to 360 and `cash_out_amount` goes back to 0.
        assertEquals(360, user.get("k_earnings").getAsInt());
        assertEquals(0, user.get("cash_out_amount").getAsInt());
        // The new request is put first in `kash_out_history`, ahead of the existing rows.
        JsonObject row = StandIns.data().getAsJsonArray("kash_out_history").get(0).getAsJsonObject();
        assertEquals(1, row.get("_user_id").getAsInt());
        assertEquals(112233445566L, row.get("bank_account_number").getAsLong());
        assertEquals(120, row.get("k_amount").getAsInt());

        // Opened again, the history starts with the new, pending kash out.
        String history = texts(openKashEarnings(), R.id.listView_history);
        assertTrue(history, history.startsWith("[Aisyah binti Rahman][K$ 120]"));
        // The new row shows the account just typed, with the in-progress status.
        assertTrue(history, history.contains("[112233445566][" + TestApp.text("transaction_in_progress") + "]"));
    }

    @Test
    public void aKashEarningsScreenRecreatedUnderTheKashOutShowsTheNewBalance() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        KashOutActivity out = fillKashOut(openKashEarnings(), "112233445566");
        out.findViewById(R.id.imageView_kash_out).performClick();
        dialog().findViewById(R.id.textView_dialog_button).performClick();
        // Android created the screen below again (e.g. after a rotation) and hands it the result before it is built.
        KashEarningActivity kash = Robolectric.buildActivity(KashEarningActivity.class).create().start().get();
        shadowOf(kash).receiveResult(out.getIntent(), Activity.RESULT_OK, shadowOf(out).getResultIntent());
        TextView balance = kash.findViewById(R.id.textView_kash_earning);
        // The balance is not checked at once. It must become "$360" within the wait, whether it is
        // set from the result or from a later reload.
        assertTrue(Host.runUntil(() -> balance.getText().toString().equals("$360"), 15000));
    }

    @Test
    public void aPreviousKashOutFillsAndLocksTheForm() throws Exception {
        User user = TestApp.loggedIn("seed-token-aisyah");
        // Sets the second stored history row as the user's last kash out and caches the user, so
        // the form opens already filled from it.
        user.setKashout(new Gson().fromJson(StandIns.data().getAsJsonArray("kash_out_history").get(1), KashOutHistory.class));
        CacheManagerUtil.saveLoggedInUserData(RuntimeEnvironment.getApplication(), user);
        openKashEarnings().findViewById(R.id.imageView_kash_out).performClick();
        KashOutActivity out = (KashOutActivity) Host.startNext(null);
        // The kash out button becomes enabled once the form has filled itself in.
        assertTrue(Host.runUntil(() -> out.findViewById(R.id.imageView_kash_out).isEnabled(), 15000));

        // The four fields' texts are joined in form order and compared as one string.
        assertEquals("[Aisyah binti Rahman][940312-10-5566][Maybank][112233445500]", texts(out, R.id.editText_name_as_ic)
                + texts(out, R.id.editText_ic_number) + texts(out, R.id.spinner_bank) + texts(out, R.id.editText_bank_account_number));
        // Both the account number and the bank are locked, so the filled-in values cannot be
        // changed.
        assertFalse(out.findViewById(R.id.editText_bank_account_number).isEnabled() || out.findViewById(R.id.spinner_bank).isEnabled());
        out.findViewById(R.id.imageView_kash_out).performClick();
        dialog();
        // The request sent must use the locked account from the earlier kash out.
        assertEquals(112233445500L, StandIns.data().getAsJsonArray("kash_out_history").get(0).getAsJsonObject().get("bank_account_number").getAsLong());
    }

    @Test
    public void anAccountNumberOfTheWrongLengthIsRefused() throws Exception {
        TestApp.loggedIn("seed-token-aisyah");
        KashOutActivity out = fillKashOut(openKashEarnings(), "11223344556677889900");
        // The field takes no more digits than the country's bank validation allows (16 for MY).
        assertEquals("1122334455667788", ((EditText) out.findViewById(R.id.editText_bank_account_number)).getText().toString());

        // Where the server's rule is shorter, it refuses the number and nothing is paid out.
        StandIns.data().getAsJsonArray("countries").get(0).getAsJsonObject().getAsJsonArray("validations")
                .get(1).getAsJsonObject().getAsJsonObject("length").addProperty("max", 12);
        out.findViewById(R.id.imageView_kash_out).performClick();
        Dialog dialog = dialog();
        assertEquals("Invalid account number", text(dialog, R.id.textView_dialog_title));
        assertFalse(out.isFinishing());
        // A refused request leaves the balance at 480 and the history at its 2 seeded rows.
        assertEquals(480, TestApp.storedUser("aisyah@example.com").get("k_earnings").getAsInt());
        assertEquals(2, StandIns.data().getAsJsonArray("kash_out_history").size());
    }

    @Test
    public void underTheThresholdKashOutStaysClosed() throws Exception {
        TestApp.loggedIn("seed-token-chong");
        KashEarningActivity kash = openKashEarnings();
        kash.findViewById(R.id.imageView_kash_out).performClick();
        // Below the threshold, the earnings screen shows a dialog in place of opening the form.
        Dialog dialog = dialog();
        assertEquals(TestApp.text("cash_out_desc"), message(dialog));
        // No activity was started, so the form was never reached.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The form itself keeps its button disabled, however completely it is filled.
        KashOutActivity out = Robolectric.buildActivity(KashOutActivity.class).setup().get();
        Spinner banks = out.findViewById(R.id.spinner_bank);
        assertTrue(Host.runUntil(() -> banks.getAdapter() != null, 15000));
        banks.setSelection(1);
        ((EditText) out.findViewById(R.id.editText_name_as_ic)).setText("Chong Wei");
        ((EditText) out.findViewById(R.id.editText_ic_number)).setText("900101-14-1234");
        ((EditText) out.findViewById(R.id.editText_bank_account_number)).setText("1234567890");
        Host.run(300);
        // Checked as a substring, so only the threshold figure in the insufficient-amount text
        // matters.
        assertTrue(texts(out, R.id.textView_insufficient_amount).contains("50"));
        assertFalse(out.findViewById(R.id.imageView_kash_out).isEnabled());
    }
}
