/*
 * Exercises the page framework under Robolectric: tab button groups, the bottom tab bar, the page
 * stack driven by create requests and the back key, message boxes and menus, and the table view.
 * Most tests start a Host activity that sets up the skin, the resource manager and the top-view
 * drawables before the controller's own onCreate. They then request pages and run the main looper
 * until the requested page is in front. TextPage subclasses log their resume and destroy calls
 * into one static list, so a test can assert the order of lifecycle calls across pages.
 */
package com.cynonex.EvFramework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cynonex.CommonUI.CommonRes;
import com.cynonex.CommonUI.view.BottomView;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.EvPageController;
import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.EvTableViewCell;
import com.cynonex.EvFramework.EvUIKit.view.EvTabButtonGroup;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvMenu;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvMessageBox;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.MobileKTVme.App;
import com.cynonex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest
{
    /** A page controller set up as the app's controller is: the skin and styles before onCreate. */
    public static class Host extends EvPageController
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            EvSkinManager.setContext(getApplicationContext());
            EvFrameworkResManager.initInstance(getApplicationContext());
            // These CommonRes fields are static, so the drawable ids set here stay in place for
            // every later test in the same run.
            CommonRes.CommonRes_topview_bg = R.drawable.topview_bg;
            CommonRes.CommonRes_topview_btn = R.drawable.topview_btn;
            CommonRes.CommonRes_topview_btn_back = R.drawable.topview_btn_back;
            super.onCreate(savedInstanceState);
        }

        /**
         * Gives the tests read access to the controller's m_bottomView field, so they can check
         * its visibility.
         */
        android.view.View bottomBar()
        {
            return m_bottomView;
        }
    }

    public static class TextPage extends EvPage
    {
        /**
         * Static and shared by every TextPage subclass, so entries pile up across tests until a
         * test clears the list. Each entry is the simple class name followed by "resume" and the
         * reason, or by "destroy".
         */
        static final List<String> events = new ArrayList<String>();

        @Override
        protected void onCreate(EvPageParamBase param)
        {
            super.onCreate(param);
            TextView text = new TextView(getOwnerController());
            text.setText(getClass().getSimpleName());
            setContentView(text);
        }

        @Override
        protected void onResume(ResumeReason reason)
        {
            super.onResume(reason);
            events.add(getClass().getSimpleName() + " resume " + reason);
        }

        @Override
        protected void onDestroy()
        {
            events.add(getClass().getSimpleName() + " destroy");
            super.onDestroy();
        }
    }

    public static class FirstPage extends TextPage
    {
    }

    public static class SecondPage extends TextPage
    {
    }

    public static class NoBarPage extends TextPage
    {
        @Override
        protected void onCreate(EvPageParamBase param)
        {
            super.onCreate(param);
            // The bar is hidden inside onCreate, before the page is first shown.
            // firstLoadKeepsBottomBarOfTopPageHidden expects the host to keep it hidden once the
            // page is in front.
            setBottomViewVisible(false);
        }
    }

    /** A table that tells whether its top end is on screen. */
    public static class Table extends EvTableView
    {
        Table(android.content.Context context)
        {
            super(context);
        }

        /**
         * Exposes isReachTopEnd to the test under a short name.
         */
        boolean atTop()
        {
            return isReachTopEnd();
        }
    }

    private Host startHost()
    {
        // Robolectric's setup() takes the activity through create, start and resume, so the
        // controller is live when this returns.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Asks the host for a page of that class and waits until it is on top. */
    private static void createPage(Host host, Class<? extends EvPage> cls)
    {
        // The request is served only once the main looper runs. The test therefore polls until the
        // foreground page is an instance of the class, then settles the rest of the queued work.
        host.requestCreate(cls, new EvPage.EvPageParam(1));
        Ui.idleUntil(() -> cls.isInstance(host.getForegroundPage()));
        Ui.settle();
    }

    @Test
    public void tabGroupChecksOneButtonAndReportsReclick()
    {
        Host host = startHost();
        EvTabButtonGroup group = new EvTabButtonGroup();
        EvButton a = new EvButton(host);
        EvButton b = new EvButton(host);
        group.addButton(a, "a");
        group.addButton(b, "b");
        List<String> seen = new ArrayList<String>();
        group.setOnCheckChangeListener((n, o) -> seen.add("change " + n + " " + o));
        group.setOnCheckedButtonClickListener(i -> seen.add("reclick " + i));

        // Checking a button with false sends no change callback, so the list stays empty even
        // though button a is now checked.
        group.setCheckedButton(0, false);
        assertTrue(seen.isEmpty());
        assertTrue(a.isChecked());

        // Clicking b reports "change 1 0", new index first and old index second. Clicking b again
        // while it is checked reports "reclick 1" instead of another change.
        b.performClick();
        assertTrue(b.isChecked());
        assertFalse(a.isChecked());
        b.performClick();
        assertTrue(b.isChecked());
        // With true the programmatic check does notify, adding "change 0 1".
        group.setCheckedButton(0, true);
        assertEquals(List.of("change 1 0", "reclick 1", "change 0 1"), seen);

        // Removing the checked button leaves nothing checked (index -1). Button b shifts down to
        // index 0 and keeps its data "b".
        group.removeButton(0);
        assertEquals(-1, group.getCheckedButtonIndex());
        assertEquals("b", group.getButtonData(0));
    }

    @Test
    public void bottomViewReportsTabIndexes()
    {
        BottomView bar = new BottomView(startHost());
        // Tabs are added under the indexes 1 and 3, and the listener reports those indexes. The
        // first check gives 3 with previous -1, since nothing was checked yet; the second gives 1
        // with previous 3.
        for (int tab : new int[] {1, 3})
        {
            BottomView.TabStyle style = new BottomView.TabStyle();
            style.text = "tab" + tab;
            style.drawableIdNormal = R.drawable.ev_style_button_bg_normal;
            style.drawableIdHighlight = R.drawable.ev_style_button_bg_highlight;
            bar.addTab(tab, style);
        }
        List<String> seen = new ArrayList<String>();
        bar.setOnTabChangedListener((n, o) -> seen.add(n + "<" + o));
        bar.setCheckedTab(3, true);
        bar.setCheckedTab(1, true);
        assertEquals(List.of("3<-1", "1<3"), seen);
        assertEquals(1, bar.getCheckedTabIndex());
    }

    @Test
    public void pageStackCreatesResumesAndFinishesOnBack()
    {
        // Cleared first because the list is static and other tests in this class also write into
        // it.
        TextPage.events.clear();
        Host host = startHost();
        createPage(host, FirstPage.class);
        createPage(host, SecondPage.class);
        assertEquals(2, host.getPageCount());

        // A full back press is a down event followed by an up event. The pop of SecondPage only
        // happens as the looper runs, hence the wait for the page count to fall to 1.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Ui.idleUntil(() -> host.getPageCount() == 1);
        Ui.settle();
        EvPageBase top = host.getForegroundPage();
        assertTrue(top instanceof FirstPage);

        // The root page of a tab stays on back.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Ui.settle();
        assertSame(top, host.getForegroundPage());
        // Each page resumes ByRequest when it is created. FirstPage then resumes FromBackground
        // when it returns to the front, and SecondPage's destroy is logged only after that resume.
        assertEquals(List.of("FirstPage resume ByRequest", "SecondPage resume ByRequest",
                "FirstPage resume FromBackground", "SecondPage destroy"), TextPage.events);
    }

    @Test
    public void messageBoxAndMenuShowAndHide()
    {
        Host host = startHost();
        EvMessageBox box = new EvMessageBox(host);
        box.setContentText("hello");
        box.addButton("OK", null);
        box.show();
        Ui.settle();
        assertTrue(box.isShow());
        // a button without a listener still hides the box
        App.clickText("OK");
        Ui.settle();
        assertFalse(box.isShow());

        // The menu is shown and hidden directly, and each change is settled before isShow is
        // checked.
        EvMenu menu = new EvMenu(host);
        menu.addItem("one");
        menu.addItem("two");
        menu.show();
        Ui.settle();
        assertTrue(menu.isShow());
        menu.hide();
        Ui.settle();
        assertFalse(menu.isShow());
    }

    @Test
    public void firstLoadKeepsBottomBarOfTopPageHidden()
    {
        Host host = startHost();
        createPage(host, NoBarPage.class);
        assertEquals(android.view.View.GONE, host.bottomBar().getVisibility());
    }

    @Test
    public void resumeOfPageClosedBeforeItIsResolvedIsIgnored()
    {
        Host host = startHost();
        createPage(host, FirstPage.class);
        createPage(host, SecondPage.class);

        // The page is finished and then asked to resume, before the looper has run either request.
        // The test expects the resume of the closed page to be dropped, leaving FirstPage alone in
        // front.
        EvPageBase second = host.getForegroundPage();
        second.finish();
        host.requestResume(second);
        Ui.idleUntil(() -> host.getPageCount() == 1);
        Ui.settle();
        assertTrue(host.getForegroundPage() instanceof FirstPage);
    }

    @Test
    public void tableShowsRowsBesideAnEmptySectionAndForgetsADeselectedRow()
    {
        // startHost is called only so the Host's onCreate sets up the skin and resources; the
        // table itself lives in a plain Activity.
        startHost();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Table table = new Table(host);
        TextView empty = new TextView(host);
        table.setEmptyView(empty);
        table.setDataSource(new EvTableView.EvTableViewDataSource()
        {
            public EvTableViewCell cellForRow(EvTableView t, int section, int row)
            {
                return new EvTableViewCell(host);
            }

            public View footerViewForSection(EvTableView t, int section)
            {
                return null;
            }

            public View headerViewForSection(EvTableView t, int section)
            {
                return null;
            }

            public int numberOfRow(EvTableView t, int section)
            {
                // Section 0 has no rows and section 1 has two. The table as a whole is therefore
                // not empty, and the empty view must end up GONE.
                return section == 0 ? 0 : 2;
            }

            public int numberOfSection(EvTableView t)
            {
                return 2;
            }
        });
        host.setContentView(table);
        Ui.settle();
        assertEquals(View.GONE, empty.getVisibility());
        assertTrue(table.atTop());

        // Selecting and then deselecting section 1, row 0 must leave the selected-cell collection
        // empty.
        table.selectCell(1, 0);
        table.deselectCell(1, 0);
        assertTrue(table.getSelectedCell().isEmpty());
    }
}
