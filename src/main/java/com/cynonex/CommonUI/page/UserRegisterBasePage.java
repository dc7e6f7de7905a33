/*
 * Base page for the registration-related pages: it hides the bottom view and casts the creation
 * parameter to UserRegisterPageParam. The result is kept in mParam for subclasses such as
 * UserModifyPasswdPage.
 */
package com.cynonex.CommonUI.page;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.util.EvPageBase;

import java.util.HashSet;
import java.util.Set;

/**
 * 注册相关界面的基类 {@link EvPage}
 * 
 */
public class UserRegisterBasePage extends EvPage {
    
    /** 注册界面的模式 */
    enum BindMode {
        BM_Register, // 第一次注册
        BM_RebindPhoneNum, // 重新绑定手机号码
    };

    public static class UserRegisterPageParam extends EvPage.EvPageParam {
        
        public String        mPhoneNumString        = null; // 电话号码
        public String        mValidString           = null; // 验证码
        public String        mPasswdString          = null; // 密码
        public String        mCustomIDString        = "-1"; // 客户ID
        
        public BindMode      mBindMode              = BindMode.BM_Register; // 绑定模式，注册或重新绑定电话号码
        
        /** 有关联的相关界面 */
        public Set<EvPage>   mRegisterPages         = new HashSet<EvPage>();
        public UserRegisterPageParam(int tabIndex) {
            super(tabIndex);
        }
    }
    
    protected UserRegisterPageParam mParam          = null;
    
    @Override
    protected void onCreate(EvPageBase.EvPageParamBase param) {

        super.onCreate(param);

        // 隐藏底部
        setBottomViewVisible(false);
        
        // A parameter of any other type throws ClassCastException here; a null parameter leaves
        // mParam null.
        mParam = (UserRegisterPageParam) param;
        
    }
}
