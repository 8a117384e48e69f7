/*
 * Drives MainActivity under Robolectric to check four things: the toolbar title, the two fragments
 * kept across recreation, the up arrow following the back stack, and the command log. Tests act
 * only through views and fragment transactions. After each step they idle the main looper so
 * posted work runs before the asserts. The controller field is replaced on recreate or restore,
 * and activity() always reads through it.
 */
package epson.epsonfiscaldriverexample;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * activity() reads through this controller, so after recreate() it returns the new instance,
     * not the destroyed one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
    }

    private MainActivity activity() {
        return controller.get();
    }

    /**
     * Remembers the log text before clicking, then idles the main looper for up to 5 seconds until
     * the new part holds a reply ("<=") or "Error:". It returns the whole log, not only the new
     * lines.
     */
    private String send(int command) {
        ((Spinner) activity().findViewById(R.id.commands_spinner)).setSelection(command);
        String before = log().toString();
        activity().findViewById(R.id.send_command_button).performClick();
        long end = System.currentTimeMillis() + 5000;
        // (?s) lets "." match newlines, so a marker on any new line ends the wait. The substring
        // assumes the log only grows.
        while (!log().toString().substring(before.length()).matches("(?s).*(<=|Error:).*") && System.currentTimeMillis() < end)
            shadowOf(getMainLooper()).idle();
        return log().toString();
    }

    private CharSequence log() {
        return ((TextView) activity().findViewById(R.id.receive_text)).getText();
    }

    private boolean upArrowShown() {
        return (activity().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startsWithToolbarAndBothFragmentsAndKeepsThemOnRecreate() {
        assertEquals("EpsonFiscalDriver Example", ((Toolbar) activity().findViewById(R.id.toolbar)).getTitle());
        // Each pass checks the fragments and then recreates. The second pass checks the result of
        // the first recreate, and its own recreate is left unchecked.
        for (int pass = 0; pass < 2; pass++) {
            FragmentManager fm = activity().getSupportFragmentManager();
            assertEquals(2, fm.getFragments().size());
            assertTrue(fm.findFragmentByTag("terminal") instanceof TerminalFragment);
            assertTrue(fm.findFragmentByTag("config") instanceof ConfigFragment);
            controller.recreate();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void upArrowFollowsBackStackAcrossRecreate() {
        assertFalse(upArrowShown());
        // An empty fragment added with addToBackStack gives one back-stack entry, which should
        // show the up arrow.
        activity().getSupportFragmentManager().beginTransaction().add(new Fragment(), "extra").addToBackStack(null).commit();
        shadowOf(getMainLooper()).idle();
        assertTrue(upArrowShown());

        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertTrue(upArrowShown());

        // Navigating up pops that entry and returns true, so the count falls to 0 and the arrow
        // hides.
        assertTrue(activity().onSupportNavigateUp());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activity().getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(upArrowShown());
    }

    @Test
    public void eachCommandSendsAndLogsItsTwoLines() {
        assertEquals(17, ((Spinner) activity().findViewById(R.id.commands_spinner)).getCount());
        for (int command = 0; command < 17; command++)
            send(command);
        String[] lines = log().toString().split("\n");
        // Each of the 17 commands logs one sent line and one reply line, giving 34 lines. Command
        // n's lines sit at indexes 2n and 2n+1.
        assertEquals(34, lines.length);
        // Index 8 is command 4's sent line. Sent lines always show 000.000, while replies carry
        // any three-dot-three timestamp.
        assertEquals("000.000 => 0701|0000|1", lines[8]);
        assertTrue(lines[9], lines[9].matches("\\d{3}\\.\\d{3} <= 0000\\|0000\\|0000\\|1"));
        assertEquals("000.000 => 0801|0C00", lines[14]);
        String fields = "|||||SHAMPOO TRESEMME|10000|100000|2100|||||CodigoInterno4567890123456789012345678901234567890|01|";
        assertEquals("000.000 => 0A02|0000" + fields, lines[28]);
        // The reply is three zero codes followed by the same fields that were sent, since the
        // driver echoes them back.
        assertTrue(lines[29].endsWith(" <= 0000|0000|0000" + fields));
        assertEquals("000.000 => 0A06|0003|||||||", lines[30]);
    }

    @Test
    public void paneEditsReachTheNextSendAfterProcessRestore() {
        Bundle saved = new Bundle();
        // Saving state and building a fresh activity from that Bundle imitates the process being
        // killed and restored.
        controller.saveInstanceState(saved);
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        ((Spinner) activity().findViewById(R.id.interface_spinner)).setSelection(2);
        shadowOf(getMainLooper()).idle();
        EditText host = activity().findViewById(R.id.host_name);
        assertEquals("http://", host.getText().toString());

        String logged = send(0);
        assertTrue(logged, logged.startsWith("Error:     No host set"));
        // When the send fails, nothing is logged with "=>", so only the error line appears.
        assertFalse(logged.contains("=>"));
        Spanned spans = (Spanned) log();
        ForegroundColorSpan[] colors = spans.getSpans(0, spans.length(), ForegroundColorSpan.class);
        // The first foreground span in the log marks the error text in colorReceiveError.
        assertEquals(activity().getResources().getColor(R.color.colorReceiveError), colors[0].getForegroundColor());

        host.setText("http://localhost");
        logged = send(0);
        // Once a host is set, command 0 sends 0001|0000 and gets back three zero codes with no
        // fields.
        assertTrue(logged, logged.contains("\n000.000 => 0001|0000\n"));
        assertTrue(logged, logged.matches("(?s).*\\d{3}\\.\\d{3} <= 0000\\|0000\\|0000\n"));
    }
}
