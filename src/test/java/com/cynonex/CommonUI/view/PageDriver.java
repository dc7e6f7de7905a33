package com.cynonex.CommonUI.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.Ui;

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
}
