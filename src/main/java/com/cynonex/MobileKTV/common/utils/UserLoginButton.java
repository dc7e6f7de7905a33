/*
 * Sets up a header button that opens the user detail page when the user is logged in and the login
 * page otherwise. The button's look comes from the user's icon URL. The image loader is given that
 * URL, a fallback drawable resource and the button itself as its extra parameter, and both
 * callbacks cast that parameter back to the Button. The resource-id callback either restores the
 * login style with text or shows the resource as a 40 dp icon, depending on login state. The
 * bitmap callback always shows the downloaded image as the icon.
 */
package com.cynonex.MobileKTV.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.cynonex.CommonUI.page.UserDetailShowPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.util.EvPageControllerBase;
import com.cynonex.EvFramework.util.EvSkinManager;
import com.cynonex.MobileKTV.common.R;
import com.cynonex.common.net.download.EvImageLoader;
import com.cynonex.common.utils.EvAppState;

/**
 * 
 * 类描述：判断是否登录，自定制button进行显示
 * 
 */
public class UserLoginButton {

	/**
	 * The page supplies both the owner controller used to open pages and the tab index passed to
	 * them. The button is styled through the loader callbacks, not directly.
	 */
	public static void setButton(final EvPage page, Button userLoginButton)
	{
		final EvPageControllerBase pageController = page.getOwnerController();

		userLoginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Login state is read at each click rather than at setup, so logging in or out
				// later changes which page opens.
				if (EvAppState.getInstance().isLogin()) {
					pageController.requestCreate(UserDetailShowPage.class,
							new EvPage.EvPageParam(page.getTabIndex()));
				} else {
					pageController.requestCreate(UserLoginPage.class,
							new UserLoginPage.UserLoginPageParam(page.getTabIndex()));
				}
			}
		});
		EvImageLoader.getInstance().DisplayImage(
				EvAppState.getInstance().getIconUrl(),
				new EvImageLoader.IImageLoaderEvent()
				{
					@Override
					public void onData(int resId, Object exparam)
					{
						// The extra parameter is the userLoginButton passed as the last argument
						// to DisplayImage.
						Button rightBtn = (Button) exparam;
						// Logged out: remove any icon, restore the skin background and show the
						// login label in place of an image.
						if (!EvAppState.getInstance().isLogin()) {
							rightBtn.setCompoundDrawables(null, null, null,
									null);
							rightBtn.setBackgroundDrawable(EvSkinManager
									.getDrawable(R.drawable.topview_btn));
							rightBtn.setText("会员登录");
						} else {
							rightBtn.setBackgroundDrawable(null);
							rightBtn.setGravity(Gravity.CENTER);
							// Right padding of 2 dp is converted to pixels by the screen density;
							// for example, density 2.0 gives 4 px.
							rightBtn.setPadding(
									0,
									0,
									(int) (2 * EvUIKit
											.getScreenDensity(pageController)),
									0);

							Drawable defaultHeader = EvSkinManager
									.getDrawable(resId);
							// Bounds must be set because setCompoundDrawables draws at the
							// drawable's own bounds. 40 dp at density 1.5 gives a 60 by 60 px
							// square.
							defaultHeader
									.setBounds(
											0,
											0,
											(int) (40 * EvUIKit
													.getScreenDensity(pageController)),
											(int) (40 * EvUIKit
													.getScreenDensity(pageController)));

							rightBtn.setCompoundDrawables(defaultHeader, null,
									null, null);
							rightBtn.setText("");
						}
					}

					// The login state is not checked here, so a delivered bitmap replaces the
					// label with the image even when logged out.
					@Override
					public void onData(Bitmap bitmap, Object exparam)
					{
						Button rightBtn = (Button) exparam;
						rightBtn.setBackgroundDrawable(null);
						rightBtn.setGravity(Gravity.CENTER);
						rightBtn.setPadding(
								0,
								0,
								(int) (2 * EvUIKit
										.getScreenDensity(pageController)),
								0);
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								bitmap);

						bitmapDrawable
								.setBounds(
										0,
										0,
										(int) (40 * EvUIKit
												.getScreenDensity(pageController)),
										(int) (40 * EvUIKit
												.getScreenDensity(pageController)));
						rightBtn.setCompoundDrawables(bitmapDrawable, null,
								null, null);
						rightBtn.setText("");
					}
				}, R.drawable.icon_customer, userLoginButton);
	}
	
}
