/*
 * Tests the app's settings and navigation: mode choice, language, manual devices, mail,
 * customisation, back and Up, and recreation, plus a check that the asset pages define the
 * JavaScript functions the activity calls. Each test calls start(), uses open() to fire the page
 * callbacks, and checks loaded() and the saved preferences. A second start() builds a new activity
 * over the same preferences, which stands for the next launch of the app.
 */
package rensalix.glconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @After
    public void resetLocale() {
        // Resets the default locale so a language change in one test does not carry into the next.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void firstStartAsksTheModeAndANewStartOpensTheSavedOne() {
        start();
        // With no saved mode the app opens the normal top page and asks for the mode there.
        assertEquals(page("top.html"), web().getLastLoadedUrl());
        open(page("top.html"));
        assertTrue(loaded().contains("javascript:showDialog()"));

        bridge().setAppMode(MainActivity.APP_MODE_AGRI);
        idle();
        // The chosen mode is saved and its own top page is loaded at once.
        assertEquals(MainActivity.APP_MODE_AGRI, prefs().getInt("AppMode", 0));
        assertEquals("file:///android_asset/html/agriculture/top.html", web().getLastLoadedUrl());

        // On the next launch the saved mode opens directly, and the mode question is not asked.
        start();
        assertEquals("file:///android_asset/html/agriculture/top.html", web().getLastLoadedUrl());
        open("file:///android_asset/html/agriculture/top.html");
        assertFalse(loaded().contains("javascript:showDialog()"));
    }

    @Test
    public void everyPageOfBothModesOpensFromTheAssetsWithTheFunctionsTheAppCalls() throws Exception {
        // Maps each page to the JavaScript functions the activity calls on it, or to the .html
        // pages it must link to.
        Map<String, List<String>> calls = Map.ofEntries(
                Map.entry("top.html", List.of("showDialog")),
                Map.entry("list.html", List.of("setUdpList", "connectError")),
                Map.entry("control.html", List.of("setMailData", "setMailItem")),
                Map.entry("custom.html", List.of("setLineText", "setSizeText", "setThemeText", "setWaveText")),
                Map.entry("lang.html", List.of("selectLang")),
                Map.entry("support.html", List.of("Manual.html", "Privacy.html")),
                Map.entry("manual_add.html", List.of("setHistoryList")),
                Map.entry("digital.html", List.of("setDigitalColor", "startDigitalDemo", "rcvExecGet")),
                Map.entry("graph.html", List.of("setCustomThick", "setCustomColor", "setCustomPlot", "setCustomDiv",
                        "startGraphDemo", "rcvExecGet")),
                Map.entry("option.html", List.of("startOptionDemo", "rcvExecGet", "rcvExecPost")),
                Map.entry("history.html", List.of("rcvExecGet")),
                Map.entry("line_color.html", List.of("setLineColor")),
                Map.entry("plot.html", List.of("setPlot")),
                Map.entry("Manual.html", List.of()),
                Map.entry("Privacy.html", List.of()));
        // Both modes ship the same set of pages and must define the same functions.
        for (String mode : new String[] {"normal", "agriculture"}) {
            String script = asset("html/" + mode + "/app.js");
            assertTrue(script.contains("function initText(lang)"));
            for (Map.Entry<String, List<String>> page : calls.entrySet()) {
                String html = asset("html/" + mode + "/" + page.getKey());
                // Each page must include app.js, which holds initText.
                assertTrue(page.getKey(), html.contains("<script src=\"app.js\">"));
                for (String name : page.getValue()) {
                    // A name ending in .html is checked as an href link, and any other name as a
                    // definition. For example "showDialog" must appear as "function showDialog(".
                    assertTrue(mode + "/" + page.getKey() + ": " + name,
                            html.contains(name.endsWith(".html") ? "href=\"" + name : "function " + name + "("));
                }
            }
        }
    }

    private static String asset(String path) throws Exception {
        // Reads the packaged asset through the application's AssetManager, decoded as UTF-8.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void changeLangSavesItAndRestartsInThatLanguage() {
        start();
        open(page("lang.html"));
        // Under the default US locale the language page is told 'en'.
        assertTrue(loaded().contains("javascript:window.selectLang('en')"));

        // Changing the language saves it, finishes the activity and starts a restart intent.
        bridge().changeLang("ja");
        idle();
        assertEquals("ja", prefs().getString("Lang", ""));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);

        // The restart intent is used to build the new activity, as the system would.
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        activity = controller.get();
        open(page("top.html"));
        assertTrue(loaded().contains("javascript:window.initText('ja')"));
        // The app's resources now resolve in Japanese.
        assertEquals("接続中…", activity.getString(R.string.wait_msg));
    }

    @Test
    public void manualDevicesAreAddedDeletedKeptAndListed() {
        start();
        open(page("manual_add.html"));
        // The apostrophe in a name must be escaped as \' inside the single-quoted JavaScript
        // argument.
        bridge().addManualDevice("Ann's", "127.0.0.2:80", "0");
        bridge().addManualDevice("Bob's", "127.0.0.3:80", "1");
        idle();
        assertTrue(loaded().contains("javascript:window.setHistoryList('Ann\\'s', '127.0.0.2:80', '0')"));
        loaded().clear();

        // Deleting index 0 shifts the later entries down: Bob moves to slot 0 and slot 1 is set to
        // SAVE_DATA_NON.
        bridge().delManualDevice("0");
        idle();
        // After a delete the page gets the whole remaining list again, here only Bob.
        assertEquals(List.of("javascript:window.setHistoryList('Bob\\'s', '127.0.0.3:80', '1')"), loaded());
        assertEquals("Bob's", prefs().getString("Mdev0_Name", ""));
        assertEquals(MainActivity.SAVE_DATA_NON, prefs().getString("Mdev1_Name", ""));

        start();
        open(page("list.html"));
        // Saved manual devices also appear on the list page on the next launch.
        assertTrue(loaded().contains("javascript:window.setUdpList('Bob\\'s', '85', '170', '127.0.0.3:80', '1')"));
    }

    @Test
    public void mailSettingsAreKeptAndSendMailWritesToTheCheckedAddresses() {
        start();
        // Arguments are slot number, whether the address is checked, and the address.
        bridge().setMailAddr(1, true, "a@example.org");
        bridge().setMailAddr(2, false, "b@example.org");
        bridge().setMailAddr(3, true, "c@example.org");
        bridge().setMailItem(2, "1", "0", "3", "1", "0");
        idle();

        // A new launch must give the saved mail data back to the control page.
        start();
        open(page("control.html"));
        assertTrue(loaded().containsAll(List.of(
                "javascript:window.setMailData('1', true, 'a@example.org')",
                "javascript:window.setMailData('2', false, 'b@example.org')",
                "javascript:window.setMailData('3', true, 'c@example.org')",
                "javascript:setMailItem(2, 1, 0, 3, 1, 0)")));

        bridge().sendMail("Logger control", "DEVICE=2");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // Only checked addresses are sent. The filter drops null entries, so the check holds
        // whether unchecked slots are left null or left out.
        assertEquals(List.of("a@example.org", "c@example.org"), Arrays.stream(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
                .filter(Objects::nonNull).collect(Collectors.toList()));
        assertEquals("Logger control", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("DEVICE=2", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customisationIsEchoedKeptAndGivenToTheReadingsPages() {
        start();
        open(page("custom.html"));
        // Each change is echoed to the page: "line" 2 gives setLineText(2), "div" 1 gives
        // setWaveText(1), "color3" 7 gives setLineColor(3,7) and "prot10" 2 gives setPlot(10,2).
        bridge().changeCustom("line", 2);
        bridge().changeCustom("div", 1);
        bridge().changeColor("color3", 7);
        bridge().changePlot("prot10", 2);
        idle();
        assertTrue(loaded().containsAll(List.of("javascript:window.setLineText(2)", "javascript:window.setWaveText(1)",
                "javascript:window.setLineColor(3,7)", "javascript:window.setPlot(10,2)")));

        start();
        open(page("digital.html"));
        open(page("graph.html"));
        // After a new launch the saved values reach the readings pages: color3 set to 7 is the
        // third colour value, prot10 set to 2 is the tenth plot value, and the other values stay
        // at their defaults.
        assertTrue(loaded().containsAll(List.of("javascript:setDigitalColor(0,1,7,3,4,5,6,7)",
                "javascript:setCustomThick(2)", "javascript:setCustomColor(0,1,7,3,4,5,6,7,8,9)",
                "javascript:setCustomPlot(0,1,2,3,0,1,2,3,0,2)", "javascript:setCustomDiv(1)")));
    }

    @Test
    public void backAndUpFollowBackFuncAndBackOnTopAsksToExit() {
        start();
        // Pairs of page and the page that Back should load from it.
        String[][] backs = {{"control.html", "top.html"}, {"digital.html", "list.html"},
                {"line_color.html", "custom.html"}, {"Manual.html", "support.html"}};
        for (String[] back : backs) {
            open(page(back[0]));
            // Each page other than the top page shows the Up arrow.
            assertTrue(back[0], (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(page(back[1]), web().getLastLoadedUrl());
        }
        open(page("option.html"));
        // Up (android.R.id.home) on the option page goes back to the list, as Back would.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(page("list.html"), web().getLastLoadedUrl());

        open(page("top.html"));
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // On the top page Back asks before leaving, and the app keeps running until the positive
        // button is pressed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsThePageAndTheSelectedDevices() {
        start();
        bridge().setSelectDevice("127.0.0.2:80", "0");
        bridge().setSelectDevice("127.0.0.3:80", "1");
        bridge().endListCheck();
        idle();
        open(page("digital.html"));

        // recreate() destroys and rebuilds the activity through its saved state.
        controller.recreate();
        activity = controller.get();
        assertEquals(page("digital.html"), web().getLastLoadedUrl());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_nextmodel));
        // The selection survives: "Next" still goes to the second device.
        assertEquals("http://127.0.0.3:80", web().getLastLoadedUrl());
    }
}
