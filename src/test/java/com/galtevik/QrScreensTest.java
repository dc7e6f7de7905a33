package com.galtevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.Ui;
import com.cynonex.common.R;
import com.cynonex.common.net.Net;
import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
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
        static Camera opened;

        @Implementation
        protected static Camera open()
        {
            return opened = ShadowCamera.open(0);
        }
    }

    private static final String ROOM_QR = "http://m.qrhost.example/bind?barcode=012300100200||A3";

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        EvSkinManager.setContext(RuntimeEnvironment.getApplication());
        EvFrameworkResManager.initInstance(RuntimeEnvironment.getApplication());
        KtvStubServer.start();
        assertTrue(Net.init());
    }

    @After
    public void tearDown()
    {
        for (ActivityController<?> c : screens)
        {
            c.pause();
        }
        Net.reset();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The capture screen with a camera whose surface is ready. */
    private CaptureQRCodeActivity capture(String action)
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CaptureQRCodeActivity a = open(CaptureQRCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureQRCodeActivity.class).setAction(action));
        surfaceCreated(a);
        return a;
    }

    private static void surfaceCreated(Activity a)
    {
        SurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks()))
        {
            cb.surfaceCreated(holder);
        }
    }

    /** Puts the QR code of the text before the camera: the next preview frame shows it. */
    private static void show(String text) throws Exception
    {
        Camera.Size size = HostCamera.opened.getParameters().getPreviewSize();
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(yuv, (byte) 0xff);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
        {
            for (int x = 0; x < code.getWidth(); x++)
            {
                if (code.get(x, y))
                {
                    yuv[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(HostCamera.opened).invokePreviewCallback(yuv);
    }

    /** Shows the text until the screen finishes (a frame is only taken when the screen asks for one). */
    private static void showUntilFinished(Activity a, String text)
    {
        Ui.idleUntil(() -> {
            try
            {
                show(text);
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
            return a.isFinishing();
        });
    }

    @Test
    public void scanBindsTheRoomAndOtherCodesKeepScanning() throws Exception
    {
        CaptureQRCodeActivity a = capture(CaptureQRCodeActivity.ACTION_ROOM_BIND);
        show("KS2013A");
        showUntilFinished(a, ROOM_QR);
        assertTrue(EvAppState.getInstance().isBindRoom());
        assertEquals("012300100200", EvAppState.getInstance().getRoomBindCode());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(CaptureQRCodeActivity.ROOM_IS_BINDED, false));
    }

    @Test
    public void typedCodeBindsTheRoomAndMalformedIsRefused()
    {
        CaptureQRCodeActivity a = capture(CaptureQRCodeActivity.ACTION_ROOM_BIND);
        a.findViewById(R.id.goinput).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InputQRCodeActivity.class.getName(), next.getComponent().getClassName());
        InputQRCodeActivity in = open(InputQRCodeActivity.class, next);
        EditText code = in.findViewById(R.id.qrcode_input);
        code.setText("0123001");
        in.findViewById(R.id.btn_confirm).performClick();
        Ui.idleUntil(() -> "绑定码格式错误!".equals(ShadowToast.getTextOfLatestToast()));
        code.setText("10012300100300");
        in.findViewById(R.id.btn_confirm).performClick();
        Ui.idleUntil(in::isFinishing);
        assertTrue(EvAppState.getInstance().isBindRoom());
        shadowOf(a).receiveResult(next, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(CaptureQRCodeActivity.ROOM_IS_BINDED, false));
    }

    @Test
    public void inputScreenSwitchesBackToTheCamera() throws Exception
    {
        CaptureQRCodeActivity a = capture(CaptureQRCodeActivity.ACTION_ROOM_BIND);
        a.findViewById(R.id.goinput).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        screens.get(0).pause();
        InputQRCodeActivity in = open(InputQRCodeActivity.class, next);
        in.findViewById(R.id.input_switch).performClick();
        shadowOf(a).receiveResult(next, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        assertFalse(a.isFinishing());
        screens.get(0).resume();
        surfaceCreated(a);
        showUntilFinished(a, ROOM_QR);
        assertTrue(EvAppState.getInstance().isBindRoom());
    }

    @Test
    public void withoutCameraTheInputScreenTakesOver()
    {
        CaptureQRCodeActivity a = open(CaptureQRCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureQRCodeActivity.class)
                        .setAction(CaptureQRCodeActivity.ACTION_SHARE_CODE));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InputQRCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CaptureQRCodeActivity.ACTION_SHARE_CODE, next.getAction());
        assertFalse(a.isFinishing());
    }

    @Test
    public void scannedShareCodeIsReturnedAsRead()
    {
        CaptureQRCodeActivity a = capture(CaptureQRCodeActivity.ACTION_SHARE_CODE);
        showUntilFinished(a, "KS2013A");
        assertEquals("KS2013A", shadowOf(a).getResultIntent().getStringExtra(CaptureQRCodeActivity.GOTTEN_SHARE_CODE));
    }
}
