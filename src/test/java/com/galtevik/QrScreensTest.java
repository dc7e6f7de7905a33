/*
 * Drives the room-bind and share-code flows from HomeActivity through CaptureQRCodeActivity and
 * InputQRCodeActivity. clickTopButton starts the home screen and taps a top-bar button, open and
 * capture build the screen that the tap started, and show draws a QR code into a preview frame for
 * the camera that HostCamera recorded. Results go back to each screen by hand through
 * receiveResult, and backHome resumes the home screen. Outcomes are checked in EvAppState, in
 * toasts and in the home screen's buttons. tearDown pauses every screen that open built, stops the
 * app and clears the busy flag.
 */
package com.galtevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cynonex.CommonUI.page.MorePage;
import com.cynonex.MobileKTV.common.page.RecordSongPage;
import com.cynonex.MobileKTVme.App;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.Ui;
import com.cynonex.common.R;
import com.cynonex.common.utils.EvAppState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Room binding and share codes through the QR screens, with Robolectric's camera as the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrScreensTest.HostCamera.class)
public class QrScreensTest
{
    /** The host's camera: Robolectric's, remembered when the app opens it. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera
    {
        /**
         * Set on each successful open and read by show, so a capture screen must have opened the
         * camera before show is called.
         */
        static Camera opened;

        /** Another app holds the camera: open fails as Android's does. */
        static boolean busy;

        @Implementation
        protected static Camera open()
        {
            if (busy)
            {
                // With busy set, the app's open call throws, which is how
                // busyCameraFallsBackToTyping makes the capture screen switch to typing.
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Opens Robolectric's camera 0, remembers it, and returns it to the app.
            return opened = ShadowCamera.open(0);
        }
    }

    /**
     * The bind code expected after scanning is the part between "barcode=" and "||", here
     * 012300100200.
     */
    private static final String ROOM_QR = "http://m.qrhost.example/bind?barcode=012300100200||A3";

    /**
     * Every screen built through open, so that tearDown can pause each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private ActivityController<HomeActivity> home;

    @After
    public void tearDown()
    {
        for (ActivityController<?> c : screens)
        {
            c.pause();
        }
        App.stop(home);
        HostCamera.busy = false;
    }

    /** The button of that text, shown or not (MorePage keeps its bind button hidden). */
    private static Button button(View root, String text)
    {
        // A depth-first search in child order that returns the first Button whose text matches
        // exactly, visible or not, or null when none matches.
        if (root instanceof Button && text.equals(((Button) root).getText().toString()))
        {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            Button b = button(((ViewGroup) root).getChildAt(i), text);
            if (b != null)
            {
                return b;
            }
        }
        return null;
    }

    /** Starts the app on that tab and clicks its top bar's button of that text; returns the screen it starts. */
    private Intent clickTopButton(HomeActivity.TabIndex tab, Class<?> page, String text) throws Exception
    {
        home = App.start();
        App.tab(home.get(), tab);
        App.page(home.get(), page);
        // The home screen is paused after the click, and the intent the click fired is read back
        // without building that screen; the caller builds it with open or capture.
        button(home.get().getWindow().getDecorView(), text).performClick();
        home.pause();
        return shadowOf(home.get()).getNextStartedActivity();
    }

    /** The screen finished: its result goes back to the home screen, which comes to the front again. */
    private void backHome(Intent started, Activity screen)
    {
        // Hands the screen's result code and intent to the home screen, then resumes it and
        // settles the looper so the page can update.
        shadowOf(home.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        home.resume();
        Ui.settle();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        // setup takes the screen through create, start and resume, so it is fully running when
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The capture screen that the button opens, with a camera whose surface is ready. */
    private CaptureQRCodeActivity capture(Intent started)
    {
        // The camera feature is turned on before the screen is built; without it, the screen
        // starts the input screen at once, as withoutCameraTheShareCodeIsTyped shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CaptureQRCodeActivity a = open(CaptureQRCodeActivity.class, started);
        surfaceCreated(a);
        return a;
    }

    private static void surfaceCreated(Activity a)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that changes the holder's list cannot
        // break the loop; surfaceCreated lets the screen start its preview.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
        {
            cb.surfaceCreated(holder);
        }
    }

    /** Puts the QR code of the text before the camera: the next preview frame shows it. */
    private static void show(String text) throws Exception
    {
        Camera.Size size = HostCamera.opened.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width×height luma bytes plus half that again for chroma; a
        // 640×480 preview, for example, gives 460800 bytes.
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        // Every byte is set to 0xff, so the frame starts out white.
        Arrays.fill(yuv, (byte) 0xff);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        // Centres the code; for a 640×480 preview and a 150×150 matrix, left is 245 and top is
        // 165.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
        {
            for (int x = 0; x < code.getWidth(); x++)
            {
                if (code.get(x, y))
                {
                    // Only the luma plane is written: each dark module becomes a black pixel.
                    yuv[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback that the screen registered.
        shadowOf(HostCamera.opened).invokePreviewCallback(yuv);
    }

    /** Shows the text until the screen finishes (a frame is only taken when the screen asks for one). */
    private static void showUntilFinished(Activity a, String text)
    {
        // The code is shown again on every pass, because the screen only takes a frame when it
        // asks for one; the wait ends when the screen finishes.
        Ui.idleUntil(() -> {
            try
            {
                show(text);
            }
            catch (Exception e)
            {
                // show declares Exception, so the failure is rethrown as an AssertionError inside
                // the lambda.
                throw new AssertionError(e);
            }
            return a.isFinishing();
        });
    }

    @Test
    public void scanBindsTheRoomAndOtherCodesKeepScanning() throws Exception
    {
        Intent started = clickTopButton(HomeActivity.TabIndex.Index_More, MorePage.class, "未绑定");
        assertEquals(CaptureQRCodeActivity.ACTION_ROOM_BIND, started.getAction());
        CaptureQRCodeActivity a = capture(started);
        // A code that is not a room QR: the screen must keep scanning rather than finish, and the
        // room QR that follows then binds.
        show("KS2013A");
        showUntilFinished(a, ROOM_QR);
        assertTrue(EvAppState.getInstance().isBindRoom());
        assertEquals("012300100200", EvAppState.getInstance().getRoomBindCode());
        backHome(started, a);
        // After the result returns, the top bar shows the bound-state button text.
        assertNotNull(button(home.get().getWindow().getDecorView(), "已绑定"));
    }

    @Test
    public void typedCodeBindsTheRoomAndMalformedIsRefused() throws Exception
    {
        Intent started = clickTopButton(HomeActivity.TabIndex.Index_More, MorePage.class, "未绑定");
        CaptureQRCodeActivity a = capture(started);
        a.findViewById(R.id.goinput).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        InputQRCodeActivity in = open(InputQRCodeActivity.class, next);
        EditText code = in.findViewById(R.id.qrcode_input);
        // Too short to be a bind code (QrRulesTest's forms have 12 and 14 digits), so confirm must
        // show the format-error toast and leave the screen open.
        code.setText("0123001");
        in.findViewById(R.id.btn_confirm).performClick();
        Ui.idleUntil(() -> "绑定码格式错误!".equals(ShadowToast.getTextOfLatestToast()));
        // A 14-digit code beginning with 1, the longer form in QrRulesTest; confirm must finish
        // the input screen.
        code.setText("10012300100300");
        in.findViewById(R.id.btn_confirm).performClick();
        Ui.idleUntil(in::isFinishing);
        // The input screen's result goes to the capture screen, which must then finish as well and
        // pass the binding on.
        shadowOf(a).receiveResult(next, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        assertTrue(a.isFinishing());
        backHome(started, a);
        assertNotNull(button(home.get().getWindow().getDecorView(), "已绑定"));
    }

    @Test
    public void inputScreenSwitchesBackToTheCamera() throws Exception
    {
        CaptureQRCodeActivity a = capture(clickTopButton(HomeActivity.TabIndex.Index_More, MorePage.class, "未绑定"));
        a.findViewById(R.id.goinput).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The capture screen is paused while the input screen is in front, then resumed and its
        // surface re-created so the camera previews again.
        screens.get(0).pause();
        InputQRCodeActivity in = open(InputQRCodeActivity.class, next);
        in.findViewById(R.id.input_switch).performClick();
        shadowOf(a).receiveResult(next, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        // The switch button sends a result that leaves the capture screen open and scanning.
        assertFalse(a.isFinishing());
        screens.get(0).resume();
        surfaceCreated(a);
        showUntilFinished(a, ROOM_QR);
        assertTrue(EvAppState.getInstance().isBindRoom());
    }

    /** Logged in as customer 1001, on the recordings tab. */
    private Intent shareCodeButton() throws Exception
    {
        // A stored login for customer 1001 is needed for the share-code button on the recordings
        // tab.
        App.storeLogin("1001");
        return clickTopButton(HomeActivity.TabIndex.Index_Record, RecordSongPage.class, "分享码");
    }

    @Test
    public void scannedShareCodeBringsItsRecordsToTheRecordingsTab() throws Exception
    {
        Intent started = shareCodeButton();
        assertEquals(CaptureQRCodeActivity.ACTION_SHARE_CODE, started.getAction());
        CaptureQRCodeActivity a = capture(started);
        showUntilFinished(a, "KS2013A");
        backHome(started, a);
        // KS2013A brings two recordings in the server's data; the toast and the record name are
        // both checked.
        showsAfterD518("获取到2首录音", "包厢录音二");
    }

    @Test
    public void withoutCameraTheShareCodeIsTyped() throws Exception
    {
        Intent started = shareCodeButton();
        // No camera feature was set, so the capture screen starts the input screen at once.
        CaptureQRCodeActivity a = open(CaptureQRCodeActivity.class, started);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InputQRCodeActivity.class.getName(), next.getComponent().getClassName());
        InputQRCodeActivity in = open(InputQRCodeActivity.class, next);
        ((EditText) in.findViewById(R.id.qrcode_input)).setText("KS2013B");
        in.findViewById(R.id.btn_confirm).performClick();
        shadowOf(a).receiveResult(next, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        backHome(started, a);
        showsAfterD518("获取到1首录音", "包厢录音三");
    }

    @Test
    public void busyCameraFallsBackToTyping() throws Exception
    {
        Intent started = shareCodeButton();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The feature is present but open throws, and the screen must still fall back to the input
        // screen.
        HostCamera.busy = true;
        CaptureQRCodeActivity a = open(CaptureQRCodeActivity.class, started);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InputQRCodeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The page shows D518's message only; the records come with its next load (it loads on every
     * resume), which may run before D518 is answered: the user goes to another tab and back.
     */
    private void showsAfterD518(String toast, String record)
    {
        Ui.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Switching to another tab and back makes the recordings page load again, which brings the
        // shared records in.
        App.tab(home.get(), HomeActivity.TabIndex.Index_SongList);
        App.tab(home.get(), HomeActivity.TabIndex.Index_Record);
        App.shows(home.get(), record);
    }
}
