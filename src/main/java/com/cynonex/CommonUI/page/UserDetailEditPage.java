/*
 * Shows the user detail view in edit mode; this page loads and saves nothing. The view is set as
 * content before edit mode is switched on.
 */
package com.cynonex.CommonUI.page;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.CommonUI.view.UserDetailEditView;
import com.cynonex.EvFramework.util.EvPageBase;

/**
 * 用户资料编辑页面
 * 
 */
public class UserDetailEditPage extends EvPage
{
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param)
    {
        super.onCreate(param);

        UserDetailEditView view = new UserDetailEditView(this.getContext());

        setContentView(view.getView());

        view.setEditMode(true);
    }
}
