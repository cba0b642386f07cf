package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.ixdedex.schimag.schimag.activity.ForgotPassActivity;
import com.ixdedex.schimag.schimag.activity.LoginActivity;
import com.ixdedex.schimag.schimag.activity.SplashActivity;
import com.ixdedex.schimag.schimag.utils.GlobalData;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 5: forgot password from the login screen: mobile, the phone code, a new password twice. */
public class ForgotPasswordTest extends AppCase {
    private ForgotPassActivity forgot;

    private void openForgot(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot).performClick();
        forgot = next(login, ForgotPassActivity.class);
        ((EditText) forgot.findViewById(R.id.et_mobile)).setText(mobile);
        forgot.findViewById(R.id.btn_submit).performClick();
    }

    /** The reset screen after the mobile is accepted, with the code and both passwords typed. */
    private View resetScreen(String password, String confirm) {
        openForgot("9876543210");
        waitFor(() -> forgot.getSupportFragmentManager().findFragmentByTag("HOME") != null);
        Fragment reset = forgot.getSupportFragmentManager().findFragmentByTag("HOME");
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String sms = logs.get(logs.size() - 1).msg;
        View v = reset.requireView();
        ((EditText) v.findViewById(R.id.et_otp)).setText(sms.substring(sms.length() - 6));
        ((EditText) v.findViewById(R.id.et_password)).setText(password);
        ((EditText) v.findViewById(R.id.et_confirmpassword)).setText(confirm);
        v.findViewById(R.id.btn_submit).performClick();
        return v;
    }

    /** Points the app at a server on 127.0.0.1 that answers forgetpassword.php as the server replacement does when
     *  forgotAnswered, and cuts every other answer off after its headers: that call fails with an EOFException,
     *  which carries no message. */
    private static ServerSocket cutOffServer(boolean forgotAnswered) throws IOException {
        ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        GlobalData.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        Thread serve = new Thread(() -> {
            while (true) try (Socket c = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
                String request = in.readLine();
                int length = 0;
                for (String h = in.readLine(); !h.isEmpty(); h = in.readLine())
                    if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                for (int i = 0; i < length; i++) in.read(); // the form, read so that closing sends no reset
                String body = "{\"status\":\"ixdedex01\",\"message\":\"Enter the code sent to your mobile\",\"userid\":\"1\"}";
                c.getOutputStream().write((forgotAnswered && request.contains("/forgetpassword.php")
                        ? "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: "
                                + body.length() + "\r\n\r\n" + body
                        : "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n").getBytes(UTF_8));
            } catch (IOException e) {
                return; // closed by the test
            }
        });
        serve.setDaemon(true);
        serve.start();
        return socket;
    }

    @Test public void resetPasswordThenLogInWithIt() {
        resetScreen("newpass99", "newpass99");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("newpass99");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("Login successful");
    }

    @Test public void acceptedMobileOpensTheResetScreenWhenTheAppWentToTheBackground() {
        ActivityController<ForgotPassActivity> controller = Robolectric.buildActivity(ForgotPassActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_mobile)).setText("9876543210");
        controller.get().findViewById(R.id.btn_submit).performClick();
        controller.pause().saveInstanceState(new Bundle()).stop(); // before the reply is handled
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("HOME") != null);
    }

    @Test public void mobileRequestFailingWithoutAMessageShowsAnError() throws IOException {
        try (ServerSocket cutOff = cutOffServer(false)) {
            openForgot("9876543210");
            waitForToast("Somthing went wrong");
        }
    }

    @Test public void resetRequestFailingWithoutAMessageShowsAnError() throws IOException {
        try (ServerSocket cutOff = cutOffServer(true)) {
            resetScreen("newpass99", "newpass99");
            waitForToast("Somthing went wrong");
        }
    }

    @Test public void emptyMobileIsRefused() {
        openForgot("");
        waitForToast("Enter Mobile");
        assertNull(forgot.getSupportFragmentManager().findFragmentByTag("HOME"));
    }

    @Test public void differentPasswordsAreRefused() {
        resetScreen("newpass99", "newpass98");
        waitForToast("Password & confirm password not match");
        assertEquals("asha1234", server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("password").getAsString());
    }
}
