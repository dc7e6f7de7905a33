package com.cynonex.MobileKTVme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynonex.MobileKTV.common.page.MainSongPage;
import com.cynonex.MobileKTVme.activity.HomeActivity;
import com.cynonex.MobileKTVme.activity.main;
import com.cynonex.Ui;
import com.cynonex.common.AppManager.AppManager;
import com.cynonex.stubserver.KtvStubServer;

import com.cynonex.common.utils.PushService.PushService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of a start: the stand-ins, the storage, and Android starting the activities. */
public final class App
{
    private App()
    {
    }

    /** Runs main as a launcher does, then the HomeActivity it asks for, until the song list shows. */
    public static ActivityController<HomeActivity> start() throws Exception
    {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<HomeActivity> start(Intent launch) throws Exception
    {
        newProcess();
        ActivityController<main> start = Robolectric.buildActivity(main.class, launch).setup();
        Ui.idleUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        Ui.idleUntil(() -> home.get().getForegroundPage() instanceof MainSongPage
                && find(home.get().getWindow().getDecorView(), com.cynonex.CommonUI.view.BottomView.class) != null);
        Ui.settle();
        return home;
    }

    /** A new process with the stand-ins up: the push manager of an earlier test's application is gone. */
    public static void newProcess() throws Exception
    {
        java.lang.reflect.Field push = com.cynonex.common.utils.PushServiceManager.class.getDeclaredField("_instance");
        push.setAccessible(true);
        push.set(null, null);
        KtvStubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Ends the run as Android does when the app goes; the next start meets a fresh stand-in. */
    public static void stop(ActivityController<HomeActivity> home)
    {
        home.pause().stop().destroy();
        AppManager.destroyInstance();
        KtvStubServer.stop();
    }

    /** Gives the stand-in's customer a password and stores it as a login does, for the auto-login at start. */
    public static void storeLogin(String customerId) throws Exception
    {
        java.util.Map<String, String> user = KtvStubServer.start().data.load("users").get(customerId);
        String digest = com.cynonex.common.data.MD5Convert.toMd5("secret1");
        user.put("loginpsw", digest);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("EvUserInfo", 0).edit()
                .putString("username", user.get("phoneno")).putString("password", "secret1")
                .putString("password_digest", digest).commit();
    }

    /** Taps a tab of the bottom bar. */
    public static void tab(HomeActivity home, HomeActivity.TabIndex tab)
    {
        find(home.getWindow().getDecorView(), com.cynonex.CommonUI.view.BottomView.class).setCheckedTab(tab.ordinal(), true);
        Ui.settle();
    }

    /** The table of the page in front. */
    public static com.cynonex.EvFramework.EvUIKit.view.EvTableView table(HomeActivity home)
    {
        return find(home.getWindow().getDecorView(), com.cynonex.EvFramework.EvUIKit.view.EvTableView.class);
    }

    /** Taps a row of the table in front, scrolled into view first. */
    public static void select(HomeActivity home, int section, int row)
    {
        com.cynonex.EvFramework.EvUIKit.view.EvTableView table = table(home);
        table.scrollItemToPosition(section, row, 0);
        Ui.settle();
        table.selectCell(section, row);
        Ui.settle();
    }

    /** The host's part: Android starts the service the app asked for. */
    public static ServiceController<PushService> startRequestedService()
    {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
    }

    /** Publishes to the topic until the condition holds (the client subscribes after connecting). */
    public static void publishUntil(String topic, String message, BooleanSupplier done) throws Exception
    {
        MqttClient pub = new MqttClient("tcp://" + KtvStubServer.HOST + ":1883", "test-pub", new MemoryPersistence());
        pub.connect();
        try
        {
            Ui.idleUntil(() -> {
                try
                {
                    pub.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
                return done.getAsBoolean();
            });
        }
        finally
        {
            pub.disconnect();
            pub.close();
        }
    }

    /** Waits until the screen shows that text. */
    public static void shows(HomeActivity home, String text)
    {
        try
        {
            Ui.idleUntil(() -> texts(home).contains(text));
        }
        catch (AssertionError e)
        {
            throw new AssertionError("not shown: " + text + " in " + texts(home));
        }
    }

    /** The view showing that text in one of the app's windows (dialogs and hints included), or null. */
    public static View inWindows(String text)
    {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
        {
            View v = withText(windows.getRootView(name), text);
            if (v != null && v.isShown())
            {
                return v;
            }
        }
        return null;
    }

    /** Clicks the view showing that text in one of the app's windows (dialogs and menus included). */
    public static void clickText(String text)
    {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
        {
            View root = windows.getRootView(name);
            View v = withText(root, text);
            while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof View)
            {
                v = (View) v.getParent();
            }
            if (v != null)
            {
                v.performClick();
                Ui.settle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The texts on the screen, in drawing order. */
    public static List<String> texts(HomeActivity home)
    {
        List<String> out = new java.util.ArrayList<String>();
        texts(home.getWindow().getDecorView(), out);
        return out;
    }

    /** Waits until the foreground page is of that class and its slide-in has ended. */
    @SuppressWarnings("unchecked")
    public static <T> T page(HomeActivity home, Class<T> cls)
    {
        Ui.idleUntil(() -> cls.isInstance(home.getForegroundPage()));
        Ui.settle();
        return (T) home.getForegroundPage();
    }

    /** The first visible view of that class in the tree (depth first). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, Class<T> cls)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (cls.isInstance(v))
        {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The visible views of that class in the tree, in drawing order. */
    public static <T extends View> List<T> findAll(View v, Class<T> cls, List<T> out)
    {
        if (v.getVisibility() == View.VISIBLE)
        {
            if (cls.isInstance(v))
            {
                out.add(cls.cast(v));
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            {
                findAll(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
        return out;
    }

    /** The visible view showing that text. */
    public static View withText(View v, String text)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
        {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Pulls a list up past its end (its footer in view), as a finger does. */
    public static void pull(com.cynonex.EvFramework.EvUIKit.view.EvTableView table)
    {
        for (int i = 0; i < 2; i++)
        {
            table.scrollItemToPosition(-1, -4, 0);
            Ui.settle();
        }
        long t = android.os.SystemClock.uptimeMillis();
        int[][] moves = {{android.view.MotionEvent.ACTION_MOVE, 400}, {android.view.MotionEvent.ACTION_MOVE, 250},
                {android.view.MotionEvent.ACTION_UP, 250}};
        for (int[] m : moves)
        {
            table.getOnTouchTableListener().onTouch(table, android.view.MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
        }
    }

    /** Presses and releases the back key. */
    public static void back(HomeActivity home)
    {
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Ui.settle();
    }

    /** The texts shown in the view tree, in drawing order. */
    public static void texts(View v, List<String> out)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
