/*
 * Shows one recommended category as a picture over a name, and carries the category's id for
 * whoever handles the item. The constructor inflates the item layout into this LinearLayout and
 * keeps its picture and name views. setItem fills them either from a url, through the shared image
 * loader, or from a drawable resource. setItemID and getItemID only store the id alongside.
 */
package com.cynonex.MobileKTV.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.MobileKTV.common.R;
import com.cynonex.common.net.download.EvImageLoader;

/**
 * 推荐分类的一项（布局 recommend_imageview）：图片和名称，带分类 id。
 */
public class RecommendAlbumView extends LinearLayout {

    private ImageView m_picImage = null;
    private TextView m_nameText = null;
    private String m_itemID = null;

    public RecommendAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two findViewById calls below rely on this inflation having added picImage and
        // nameText as children of this view.
        inflate(context, R.layout.recommend_imageview, this);
        m_picImage = (ImageView) findViewById(R.id.picImage);
        m_nameText = (TextView) findViewById(R.id.nameText);
    }

    public void setItemID(String id) {
        m_itemID = id;
    }

    public String getItemID() {
        return m_itemID;
    }

    public String getItemName() {
        // Reads the name back from the TextView, so it returns whatever setItem last set.
        return m_nameText.getText().toString();
    }

    /** The name, and the picture loaded from the url (the default picture until it comes). */
    public void setItem(String url, String name) {
        m_nameText.setText(name);
        // The ImageView is passed as the loader's extra parameter and comes back as exparam in
        // both callbacks, so the listener sets the picture on the view it was given.
        EvImageLoader.getInstance().DisplayImage(url, new EvImageLoader.IImageLoaderEvent() {
            @Override
            public void onData(int resId, Object exparam) {
                ((ImageView) exparam).setImageResource(resId);
            }

            @Override
            public void onData(Bitmap img, Object exparam) {
                ((ImageView) exparam).setImageBitmap(img);
            }
        }, R.drawable.recommend_album_bg, m_picImage);
    }

    public void setItem(int resId, String name) {
        m_nameText.setText(name);
        m_picImage.setImageResource(resId);
    }
}
