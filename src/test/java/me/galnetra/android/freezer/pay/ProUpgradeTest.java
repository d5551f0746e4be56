/*
 * Drives the pro upgrade path under Robolectric: the upgrade dialog fragment with its warning
 * dialog, the payment activity, and the upgrade preference on the settings screen. The first test
 * follows control from the dialog's buy button through the warning into a started PayActivity. The
 * other two build PayActivity directly, one without calling BP.setPaid and one after
 * BP.setPaid(true), and read the outcome from the status text, the clipboard and Prefs. BP.setPaid
 * is static state shared across tests, so tearDown resets it after each one, and every click on
 * the pay screen goes through click(), which idles the main looper.
 */
package me.galnetra.android.freezer.pay;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import c.b.BP;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.settings.SettingsActivity;
import me.galnetra.android.freezer.settings.SettingsFragment;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade dialog and the pay screen, opened as the pro gates open them. */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {

    /**
     * One application instance for the whole class, used for string resources and the clipboard
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, so a setPaid(true) made by one test is reset before the next test
        // starts.
        BP.setPaid(false);
    }

    @Test
    public void upgradeDialogBuyConfirmOpensPayScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UpgradeDialog.showDialog(host.getSupportFragmentManager());
        // Showing the dialog commits a fragment transaction that runs only when the main looper
        // turns, so the looper is idled before the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        UpgradeDialog dialog = (UpgradeDialog) host.getSupportFragmentManager()
                .findFragmentByTag("fragment_upgrade_dialog");
        View view = dialog.getView();
        // The restore-purchase control is expected to be hidden when the dialog opens.
        assertEquals(View.GONE, view.findViewById(R.id.restore_purchase).getVisibility());

        view.findViewById(R.id.buy).performClick();
        // The buy click first raises a warning AlertDialog. Choosing its negative button must
        // leave the upgrade dialog added and start no activity.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isAdded());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // Second buy click: this time the positive button starts PayActivity and removes the
        // upgrade dialog.
        view.findViewById(R.id.buy).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PayActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void payingEndsUnpaidThroughThePaymentService() {
        // BP.setPaid is not called here, so this test runs with the false value that tearDown sets
        // after each test.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        String deviceId = AppPolicyHelper.getHashedDeviceId(pay);
        // The screen shows the hashed id that AppPolicyHelper derives for this context, and the
        // copy button puts that same text on the clipboard.
        assertEquals(deviceId, pay.mDeviceId.getText().toString());
        click(pay, R.id.pay_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The two method views act as one choice: selecting one clears the other.
        click(pay, R.id.method_wechat);
        assertTrue(pay.mWechat.isSelected());
        assertFalse(pay.mAli.isSelected());
        click(pay, R.id.ali_pay);
        assertTrue(pay.mAli.isSelected());
        assertFalse(pay.mWechat.isSelected());
        // Paying without setPaid(true) reports failure. The query button then shows the not-paid
        // string, and Prefs.isNightMode stays false.
        assertTrue(status(pay).startsWith("Payment failed"));
        click(pay, R.id.pay_query);
        assertEquals(app.getString(R.string.pay_not_paid), status(pay));
        assertFalse(Prefs.isNightMode(app));
    }

    @Test
    public void paidAnswerTurnsProOnAndHidesTheSettingsUpgrade() {
        // Set before either activity is built, so both the settings screen and the pay screen are
        // created after it.
        BP.setPaid(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference upgrade = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(app.getString(R.string.pref_upgrade_pro_key));
        // The upgrade preference is visible before paying. After the paid answer, the same
        // Preference object on the still-open settings screen is hidden, without rebuilding that
        // screen.
        assertTrue(upgrade.isVisible());

        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        click(pay, R.id.ali_pay);
        assertEquals(app.getString(R.string.purchase_success), status(pay));
        assertTrue(Prefs.isNightMode(app));
        assertFalse(upgrade.isVisible());
    }

    /** ButterKnife's click listeners take one click per main-looper turn. */
    private static void click(PayActivity pay, int id) {
        pay.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String status(PayActivity pay) {
        // Every payment outcome in these tests is read from the pay_status text view.
        return ((TextView) pay.findViewById(R.id.pay_status)).getText().toString();
    }
}
