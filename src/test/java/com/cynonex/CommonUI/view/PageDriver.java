package com.cynonex.CommonUI.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.Ui;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives the foreground page of a page controller as a user does (reaches the page's own views). */
public final class PageDriver
{
    private final EvPageController host;

    public PageDriver(EvPageController host)
    {
        this.host = host;
    }

    public EvPage top()
    {
        return (EvPage) host.getForegroundPage();
    }

    public void open(Class<? extends EvPageBase> cls, EvPageBase.EvPageParamBase param)
    {
        host.requestCreate(cls, param);
        waitFor(cls);
    }

    /** Runs the looper until a page of that class is in front and its animations are done. */
    public void waitFor(Class<? extends EvPageBase> cls)
    {
        Ui.idleUntil(() -> cls.isInstance(host.getForegroundPage()));
        Ui.settle();
    }

    public View view(int id)
    {
        return top().findViewById(id);
    }

    public String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    public void type(int id, String text)
    {
        ((TextView) view(id)).setText(text);
    }

    public void click(int id)
    {
        view(id).performClick();
        Ui.settle();
    }

    public Button rightButton()
    {
        return top().m_topView.getRightButton();
    }

    /** The first view of that class in the foreground page's content. */
    public <T extends View> T find(Class<T> cls)
    {
        return find(top().m_centerView, v -> cls.isInstance(v), cls);
    }

    /** Clicks the view showing this text in any of the app's windows (pages, message boxes). */
    public void clickText(String text)
    {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews())
        {
            TextView v = find(root, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()),
                TextView.class);
            if (v != null)
            {
                v.performClick();
                Ui.settle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static <T extends View> T find(View v, java.util.function.Predicate<View> match, Class<T> cls)
    {
        if (match.test(v))
        {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            T found = find(((ViewGroup) v).getChildAt(i), match, cls);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
