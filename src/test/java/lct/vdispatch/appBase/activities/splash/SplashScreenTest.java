/*
 * Drives the splash screen through its sign-in check and its failure paths. Each case builds a
 * fresh activity and, once that activity finishes, reads the next activity it started. Every case
 * edits the shared server settings or the company base URL before building, because setup runs the
 * screen's load. The error-panel cases wait for the panel to turn visible rather than for the
 * activity to finish, then check that the screen does not move on by itself.
 */
package lct.vdispatch.appBase.activities.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import backend.DispatchServer;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.loginOptions.LoginOptionsActivity;
import lct.vdispatch.appBase.busServices.UserService;

/**
 * The splash screen's other ways on (StartAppTest has the one to the sign-in options) and its
 * error panel.
 */
public class SplashScreenTest extends AppTestBase {

    @Test
    public void showsTheCompanyAndOpensTheLoginWithoutGoogleSignInOrBookCabForASignedInUser() throws Exception {
        // With Google sign-in switched off in the settings, a user who is not signed in is
        // expected to land on the plain login screen, not on the sign-in options.
        serverSettings().addProperty("can_login_by_google", false);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        TextView company = splash.findViewById(R.id.tvCompanyName);
        assertEquals(splash.getString(R.string.app_Name), company.getText().toString());
        // The company name must be fully opaque, not still partly transparent, by the time the
        // splash finishes.
        assertEquals(1f, company.getAlpha(), 0f);
        nextStarted(splash, LoginActivity.class);

        // The same test then signs in and builds a second splash, so the saved user is the only
        // difference between the two runs.
        signIn("Ann Lee", "2125550123");
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        nextStarted(splash, BookCabActivity.class);
    }

    @Test
    public void showsTheErrorPanelWithoutServerOrVehicleTypesAndTryAgainLoadsAnew() throws Exception {
        String baseUrl = CompanyConfig.BASE_URL_COMPANY;
        // Starting a server on port 0 and stopping it at once gives a base URL on which nothing
        // answers, so the load fails with a connection error rather than a bad reply.
        DispatchServer gone = DispatchServer.start(0);
        gone.stop();
        CompanyConfig.BASE_URL_COMPANY = gone.baseUrl();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        View error = splash.findViewById(R.id.lyError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The saved URL is put back before the next case so that the second splash reaches the
        // server.
        CompanyConfig.BASE_URL_COMPANY = baseUrl;

        // The removed vehicle types are kept so they can be added back before Try again; without
        // them the screen shows its error even though the server answers.
        JsonElement types = serverSettings().remove("vehicle_types");
        Activity second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        View secondError = second.findViewById(R.id.lyError);
        waitFor(() -> secondError.getVisibility() == View.VISIBLE);
        // The panel stays shown and the activity stays open for 3000 ms, so the screen waits for
        // the user instead of moving on.
        advance(3000);
        assertFalse(second.isFinishing());

        serverSettings().add("vehicle_types", types);
        ((ViewGroup) secondError).getChildAt(1).performClick();
        waitFor(second::isFinishing);
        nextStarted(second, LoginOptionsActivity.class);
        assertEquals(3, UserService.getInstance().getSettings().vehicle_types.size());
    }

    @Test
    public void aStartRefusedWithSettingsShowsTheErrorPanelAtOnce() throws Exception {
        // A server that answers app/start with its settings and a code other than 1 or 1000.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same reply: HTTP 200 with a refusing code and an empty settings
        // object.
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"code\":1003,\"message\":\"Refused\",\"settings\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        CompanyConfig.BASE_URL_COMPANY = "http://localhost:" + refusing.getAddress().getPort() + "/";
        // Uptime is sampled before the build, so the elapsed time covers the whole load.
        long start = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        View error = splash.findViewById(R.id.lyError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Well before the 40 s network timer.
        assertTrue(SystemClock.uptimeMillis() - start < 40000);
        refusing.stop(0);
    }
}
