package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.zenmebex.android.activities.Steps.openFromMenu;
import static com.zenmebex.android.activities.Steps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Getting in: terms, lead form, gathering list, unlock, logins, registration, password reset,
 * logout and links. The "password" variant drops the OAuth provider so the app shows its own form.
 */
public class GettingInTest extends AppTestCase {

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Lets delayed messages (flash messages, result screens) run. */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Resolves a link as the system does, through the manifest's intent filters. */
    static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setComponent(app().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return intent;
    }

    /**
     * Starts the activity as the host does: one that finishes in onCreate is destroyed without
     * being started or resumed (the harness's launch resumes it regardless).
     */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    @Test
    public void termsMustBeAcceptedToGoOn() throws Exception {
        final Activity terms = openApp("single,terms");
        waitFor(() -> text(terms, R.id.terms_text_view).startsWith("By using this app"));
        click(terms, R.id.cancel_button);
        final Activity again = follow(nextStarted(terms));
        assertTrue(again instanceof TermsOfServiceActivity);
        waitFor(() -> text(again, R.id.terms_text_view).startsWith("By using this app"));
        click(again, R.id.ok_button);
        assertTrue(follow(nextStarted(follow(nextStarted(again)))) instanceof HomeActivity);
    }

    @Test
    public void appLeadReachesServerAndLaunchGoesOn() throws Exception {
        startServer("single,lead");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Intent leadIntent = nextStarted(main.get());
        main.pause().stop();
        final Activity lead = follow(leadIntent);
        type(lead, R.id.email_edit_text, "grace@example.com");
        type(lead, R.id.first_name_edit_text, "Grace");
        // A one-letter name is a name.
        type(lead, R.id.last_name_edit_text, "H");
        click(lead, R.id.submit_button);
        waitFor(lead::isFinishing);
        assertEquals("H", server.getReceived("app_leads").get(0).get("last_name").getAsString());
        shadowOf(main.get()).receiveResult(leadIntent, shadowOf(lead).getResultCode(), null);
        main.restart().start().resume();
        assertEquals(HomeActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
    }

    @Test
    public void gatheringListOpensTappedGathering() throws Exception {
        Activity list = openApp("multi");
        ViewGroup homeGatherings = (ViewGroup) list.findViewById(R.id.home_gathering);
        ViewGroup future = (ViewGroup) list.findViewById(R.id.future_gathering_list);
        assertEquals("Demo Conference", ((TextView) homeGatherings.getChildAt(0).findViewById(R.id.gathering_name)).getText().toString());
        assertEquals("Members Retreat", ((TextView) future.getChildAt(0).findViewById(R.id.gathering_name)).getText().toString());
        homeGatherings.getChildAt(0).performClick();
        Intent open = nextStarted(list);
        assertEquals(1, open.getLongExtra("gathering_id", 0));
        assertTrue(follow(nextStarted(follow(open))) instanceof HomeActivity);
        assertEquals(1, app().getActiveGathering().getId());
    }

    @Test
    public void unlockCodeOpensLockedGathering() throws Exception {
        Activity list = openApp("multi");
        ((ViewGroup) list.findViewById(R.id.future_gathering_list)).getChildAt(0).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(list)).setup();
        Intent unlockIntent = nextStarted(main.get());
        main.pause().stop();
        final Activity unlock = follow(unlockIntent);
        assertTrue(unlock instanceof GatheringUnlockActivity);
        type(unlock, R.id.unlock_field, "WRONG");
        click(unlock, R.id.ok_button);
        waitFor(() -> text(unlock, R.id.post_execute_message).equals("Unlock failed. Please verify your code."));
        later(3);
        type(unlock, R.id.unlock_field, "RETREAT2030");
        click(unlock, R.id.ok_button);
        waitFor(() -> text(unlock, R.id.post_execute_message).equals("Gathering unlocked"));
        runServices();
        waitFor(() -> app().getAppConfiguration().getGathering(2).isAccessible());
        later(3);
        assertTrue(unlock.isFinishing());
        shadowOf(main.get()).receiveResult(unlockIntent, shadowOf(unlock).getResultCode(), null);
        main.restart().start().resume();
        Activity home = follow(nextStarted(main.get()));
        assertTrue(home instanceof HomeActivity);
        assertEquals(2, app().getActiveGathering().getId());
        runServices();
        waitForText(follow(openFromMenu(home, "members")), "Ada Lovelace");
    }

    @Test
    public void passwordLoginAuthenticatesVisitor() throws Exception {
        Activity list = openApp("multi,password");
        click(list, R.id.login_button);
        ActivityController<VisitorIdentificationActivity> screen = followController(nextStarted(list));
        final Activity login = screen.get();
        type(login, R.id.email_edit_text, "ada@example.com");
        type(login, R.id.password_edit_text, "wrong");
        click(login, R.id.ok_button);
        waitFor(() -> text(login, R.id.post_execute_message).equals("Login failed. Please verify your email and password."));
        later(2);
        type(login, R.id.password_edit_text, "lovelace1");
        click(login, R.id.ok_button);
        // The visitor leaves the screen while the request runs, and comes back.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> text(login, R.id.post_execute_message).equals("Login successful!"));
        later(2);
        assertTrue(login.isFinishing());
        Activity relisted = launch(GatheringListActivity.class, new Intent());
        assertEquals("Logged In As: ada@example.com", text(relisted, R.id.identification_label));
    }

    @Test
    public void oauthCodeFromLinkAuthenticatesVisitor() throws Exception {
        Activity list = openApp("multi");
        click(list, R.id.login_button);
        Activity identification = open(nextStarted(list));
        Uri authorization = nextStarted(identification).getData();
        assertEquals("zenmebex://oauth.login", authorization.getQueryParameter("redirect_uri"));
        assertTrue(identification.isFinishing());
        Activity scheme = follow(link("zenmebex://oauth.login?code=ADA-OAUTH-CODE"));
        assertTrue(scheme instanceof CustomSchemeActivity);
        assertEquals(MainActivity.class.getName(), nextStarted(scheme).getComponent().getClassName());
        assertEquals("ada@example.com", app().getIdentification().getLogin());
    }

    @Test
    public void quickRegistrationIdentifiesAndSyncs() throws Exception {
        Activity home = openApp("single,password");
        shadowOf(home).clickMenuItem(android.R.id.home);
        click(home, R.id.login_view);
        Activity identification = open(nextStarted(home));
        ActivityController<Activity> screen = followController(nextStarted(identification));
        final Activity registration = screen.get();
        assertTrue(registration instanceof LoginRegistrationActivity);
        type(registration, R.id.email_edit_text, "grace@example.com");
        type(registration, R.id.first_name_edit_text, "Grace");
        type(registration, R.id.last_name_edit_text, "Hopper");
        click(registration, R.id.ok_button);
        // The visitor leaves the screen while the request runs, and comes back.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> text(registration, R.id.post_execute_message).equals(registration.getString(R.string.login_registration_submission_successful)));
        assertEquals("grace@example.com", app().getIdentification().getLogin());
        runServices();
        assertEquals("Hopper", app().userProfile().getAsString("last_name"));
    }

    @Test
    public void passwordResetRequestReachesServer() throws Exception {
        Activity list = openApp("multi,password");
        click(list, R.id.login_button);
        Activity login = follow(nextStarted(list));
        click(login, R.id.message_view);
        final Activity request = follow(nextStarted(login));
        type(request, R.id.email_edit_text, "ada@example.com");
        click(request, R.id.send_password_button);
        waitFor(() -> text(request, R.id.textview).equals(request.getString(R.string.password_reset_succeeded)));
        assertEquals("ada@example.com", server.getReceived("password_requests").get(0).get("email").getAsString());
        later(3);
        assertTrue(request.isFinishing());
    }

    @Test
    public void logoutFromMenuIdentifiesAnew() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertEquals("ada@example.com", text(home, R.id.identification_label));
        click(home, R.id.logout_button);
        assertFalse(app().getIdentification().isIdentified());
        Activity main = follow(nextStarted(home));
        assertTrue(follow(nextStarted(main)) instanceof HomeActivity);
        assertTrue(app().getIdentification().isIdentified());
        assertFalse(app().getIdentification().isAuthenticated());
    }

    @Test
    public void openLinkStartsApp() throws Exception {
        startServer("multi");
        Activity scheme = follow(link("zenmebex://open"));
        assertTrue(follow(nextStarted(follow(nextStarted(scheme)))) instanceof GatheringListActivity);
        // A link without a host opens the app too.
        assertEquals(MainActivity.class.getName(), nextStarted(follow(link("zenmebex:open"))).getComponent().getClassName());
    }
}
