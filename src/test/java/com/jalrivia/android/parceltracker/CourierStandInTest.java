package com.jalrivia.android.parceltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalrivia.android.packagetracker.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CourierStandInTest {

    /**
     * Read when the instance is built, before any test body changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private Screen openScreen() throws Exception {
        // The server is started before each activity is built, so every query the screen sends
        // finds it running.
        StandInServer.start();
        return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void unknownNumberGivesTheCouriersMessageAndNoPage() throws Exception {
        Screen screen = openScreen();
        screen.track("99999999999", 79, null, null, null);
        assertEquals("Can not track:99999999999", screen.text(R.id.resultMessage));
        assertEquals("", screen.pageText());
        // The refusal text is also what the history database keeps as the number's status.
        assertEquals("Can not track:99999999999", new TrackingNumberHistoryDBHelper(RuntimeEnvironment.getApplication()).getTrackingNumberHistory("99999999999").status);
        // SeventeenPost's answer is a page without a list.
        screen.track("999999999999", 34, null, null, null);
        assertEquals("Invalid tn for 17Post:999999999999", screen.text(R.id.resultMessage));
        assertEquals("", screen.pageText());
    }

    @Test
    public void emptyCaptchaAnswerIsRefused() throws Exception {
        Screen screen = openScreen();
        // An empty answer, not null, is typed as the captcha, and the courier's refusal reaches
        // the result message while no page loads.
        screen.track("FPX5000000001", 105, null, null, "");
        assertEquals("Incorrect verification code", screen.text(R.id.resultMessage));
        assertEquals("", screen.pageText());
    }

    @Test
    public void asksTheCourierInTheDevicesLanguage() throws Exception {
        Locale.setDefault(new Locale("ru"));
        // The activity is built after the default locale changes, so the query it sends carries
        // that language.
        Screen screen = openScreen();
        screen.track("RA303000001UA", 39, null, null, null);
        assertTrue(screen.pageText().contains("Обработано в сортировочном центре"));
        Locale.setDefault(Locale.FRENCH);
        screen = openScreen();
        screen.track("4400000145", 9, null, null, null);
        assertTrue(screen.pageText().contains("L'envoi a été chargé dans le véhicule de livraison"));
    }

    /**
     * Shows BlueDart's notice once the list has loaded, switching couriers so that each
     * selection reads it again.
     */
    private String noticeOfBlueDart(Screen screen) throws InterruptedException {
        // A spinner calls its listener only when the position changes, so 36 is chosen before 79
        // on every pass; waitFor gives up and returns false after about 60 seconds without a
        // notice.
        assertTrue(Screen.waitFor(() -> {
            screen.select(36);
            screen.select(79);
            return !screen.text(R.id.courierStatus).isEmpty();
        }));
        return screen.text(R.id.courierStatus);
    }

    @Test
    public void showsTheCouriersNoticeInTheChosenLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Screen screen = openScreen();
        assertEquals("Blue Dart answers slowly this week.", noticeOfBlueDart(screen));
        screen.select(36);
        // Choosing courier 36 clears the notice, so the notice belongs to the courier picked.
        assertEquals("", screen.text(R.id.courierStatus));

        // commit writes at once, so the screen opened on the next line already reads the Turkish
        // choice, which wins over the English default locale.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_language), "tr").commit();
        assertEquals("Blue Dart bu hafta yavaş yanıt veriyor.", noticeOfBlueDart(openScreen()));
    }
}
