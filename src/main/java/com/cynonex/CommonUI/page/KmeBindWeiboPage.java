/*
 * Lets the user sign in to one of four social networks. Each button records the chosen type in
 * mWeiboType and starts EvShare.toLogin with one shared LoginListener. Success can be reported
 * either through that listener or through a "D118" data event; either path stores the type's
 * ordinal as the grant type, sets mIsBindSuccess and finishes the page. onDestroy then reports
 * mIsBindSuccess to the listener supplied in the page param. The data listener is registered only
 * between onResume and onPause.
 */
package com.cynonex.CommonUI.page;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvProcessingHintView;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.EvPageBase;
import com.cynonex.EvFramework.util.EvToast;
import com.cynonex.common.EvShare.EvShare;
import com.cynonex.common.EvShare.LoginListener;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.R;
import com.cynonex.common.data.DataProxy;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.utils.EvAppState;

public class KmeBindWeiboPage extends EvPage {
	private static final String TAG = KmeBindWeiboPage.class.getSimpleName();
	
	private OnBindResultListener mOnBindResultListener;
	/**
	 * Starts false in onCreate and becomes true only on a successful login, so closing the page
	 * any other way reports failure.
	 */
	private boolean mIsBindSuccess;
	/**
	 * The D118 handler reads this value's ordinal, so a button click must set it before that event
	 * arrives.
	 */
	private EvShare.ShareType mWeiboType;
	
	
	@Override
	protected String getTitleText() {
		return "登录社交网络帐号";
	}
	
	public static class KmeBindPageParam extends EvPage.EvPageParam {
		public OnBindResultListener onBindResultListener = null;
		
		public KmeBindPageParam(int tabIndex) {
			super(tabIndex);
		}
	}
	
	@Override
	protected void onCreate(EvPageBase.EvPageParamBase param) {
		super.onCreate(param);
		
		// Any other param type leaves the listener null, so onDestroy reports nothing.
		if (param instanceof KmeBindPageParam) {
			KmeBindPageParam pageParam = (KmeBindPageParam) param;
			mOnBindResultListener = pageParam.onBindResultListener;
        }
        else {
            EvLog.assertMsg(TAG, "param must be " + UserLoginPage.UserLoginPageParam.class.getSimpleName());
        }
		
		m_topView.getRightButton().setVisibility(View.GONE);
		setBottomViewVisible(false);
		setContentView(R.layout.kme_bind_weibo);
		mIsBindSuccess = false;
		
		Button sinaWeibo = (Button) findViewById(R.id.sina_weibo);
		sinaWeibo.setOnClickListener(mSinaWeiboOnClickListener);
		
		Button tencentWeibo = (Button) findViewById(R.id.qq_weibo);
		tencentWeibo.setOnClickListener(mTencentWeiboOnClickListener);
		
		Button renren = (Button) findViewById(R.id.renren);
		renren.setOnClickListener(mRenrenOnClickListener);
		
		Button douban = (Button) findViewById(R.id.douban);
		douban.setOnClickListener(mDoubanOnClickListener);

	}
	
	@Override
	protected void onResume(EvPageBase.ResumeReason reason) {
		super.onResume(reason);
		// Paired with the removal in onPause, so data events reach the page only while it is
		// resumed.
		DataProxy.getInstance().addDataEventListener(mDataListener);
	}
	
	@Override
	protected void onPause(EvPageBase.PauseReason reason) {
		super.onPause(reason);
		DataProxy.getInstance().removeDataEventListener(mDataListener);
	}
	
	@Override
	protected void onDestroy() {        
		if (mProcessingHintView != null) {
			mProcessingHintView.hide();
		}
		if(mOnBindResultListener!= null){
            // Posting defers the callback until the current message, including super.onDestroy,
            // has finished; new Handler() binds to the looper of the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mOnBindResultListener.onBindResult(mIsBindSuccess);
                }
            });
        }  
        super.onDestroy();
    }
	
	private View.OnClickListener mSinaWeiboOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mWeiboType = EvShare.ShareType.TYPE_SINA;
			EvShare.toLogin(EvShare.ShareType.TYPE_SINA, mLoginListener);
		}
	};
	
	private View.OnClickListener mTencentWeiboOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mWeiboType = EvShare.ShareType.TYPE_TENCENT;
			EvShare.toLogin(EvShare.ShareType.TYPE_TENCENT, mLoginListener);
		}
	};

	private View.OnClickListener mRenrenOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mWeiboType = EvShare.ShareType.TYPE_RENREN;
			EvShare.toLogin(EvShare.ShareType.TYPE_RENREN, mLoginListener);
		}
	};
	
	private View.OnClickListener mDoubanOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mWeiboType = EvShare.ShareType.TYPE_DOUBAN;
			EvShare.toLogin(EvShare.ShareType.TYPE_DOUBAN, mLoginListener);
		}
	};
	
	private LoginListener mLoginListener = new LoginListener() {
        @Override
        public void onLogin(String uid, EvShare.ShareType loginType, boolean isSuccess) {
            // A failed login is ignored here and the page stays open for another try.
            if (isSuccess) {
            	// Stores the ordinal as text; for example, a type declared third in ShareType is
            	// stored as "2".
            	EvAppState.setGrantTypeList(getContext(), String.valueOf(loginType.ordinal()));
            	EvLog.e("test", "grantTypeList=" + loginType.ordinal());
            	mIsBindSuccess = isSuccess;
            	finish();
            }
        }
    };
	
	public interface OnBindResultListener {
        void onBindResult(boolean isBindSuccess);
    }
    
    private EvProcessingHintView mProcessingHintView;
	private void showHintView(String msg) {
        // The hint view is created lazily on first use and then reused.
        if (mProcessingHintView == null) {
        	mProcessingHintView = new EvProcessingHintView(getContext());
        }
        mProcessingHintView.setText(msg);
        mProcessingHintView.show();
    }

    private void hideHintView() {
        if (mProcessingHintView != null) {
        	mProcessingHintView.hide();
        }
    }
	
	/**
	 * 监听数据变化的事件
	 */
	private IDataListener mDataListener = new IDataListener() {
		@Override
		public void onDataEvent(int nErrorCode, ResultPacket recvInfo) {
			// A null packet carries no message id, so it is logged and dropped.
			if (recvInfo == null) {
				EvLog.e("recvInfo == null");
				return;
			}
			
			// 登录完成
			if ("D118".equals(recvInfo.mMsgID)) {
				// 隐藏hintView
			    hideHintView();
				// 发生错误
				if (nErrorCode != 0) {
				    // On error, the server's message is shown and the page stays open with
				    // mIsBindSuccess unchanged.
				    EvToast.show(getContext(), recvInfo.mErrorMsg, 0);
				} 
				// 登陆成功
				else {
				    
				    // Uses the type recorded by the most recent button click, which may differ
				    // from the network that actually produced this event.
				    EvAppState.setGrantTypeList(getContext(), String.valueOf(mWeiboType.ordinal()));
				    mIsBindSuccess = true;
				    // 返回上一页
				    finish();
				}
			}
		}
	};
	

}
