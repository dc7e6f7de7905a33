/*
 * Shows the user detail view read-only by switching edit mode off after setting it as content;
 * this page loads and saves nothing.
 */
package com.cynonex.CommonUI.page;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.UserDetailEditView;
import com.cynonex.EvFramework.util.EvPageBase;

/**
 * 用户详细信息
 */
public class UserDetailPreviewPage extends EvPage
{
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);

        UserDetailEditView view = new UserDetailEditView(this.getContext());
        setContentView(view.getView());
        view.setEditMode(false);
    }
}
