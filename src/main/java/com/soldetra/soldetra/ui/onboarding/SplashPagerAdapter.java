/*
 * Pager adapter for the two onboarding pages. The constructor inflates both page views once, and
 * they are reused after that. instantiateItem attaches a page and decodes its image at a bounded
 * size; on the second page it also wires the start button, the agreement checkbox and the
 * agreement link. destroyItem recycles that image and detaches the page. The start button acts
 * according to the hosting context: a Start activity enters the app, and a GuidesActivity
 * finishes.
 */
package com.soldetra.soldetra.ui.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.Start;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.guides.GuidesActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashPagerAdapter extends PagerAdapter{

    private Context mContext;
    private List<View> pageViews = new ArrayList<>();
    /**
     * layoutIds and imageIds are parallel, with index i of each belonging to the same page;
     * getCount follows layoutIds, so both arrays need the same length.
     */
    private int[] layoutIds = {R.layout.splash_fragment_1,R.layout.splash_fragment_2};
    private int[] imageIds = {R.drawable.img_splash_1,R.drawable.img_splash_2};


    public SplashPagerAdapter(Context context) {
        this.mContext = context;

        for (int i = 0; i < layoutIds.length;i++) {
            // Inflating with a null parent leaves the views unattached until instantiateItem adds
            // them to the pager.
            pageViews.add(LayoutInflater.from(context).inflate(layoutIds[i], null));
        }
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(pageViews.get(position));
        // 对应的imageView
        Bitmap bmp = BitmapUtils.decodeResource(mContext.getResources(),imageIds[position],dp2px(300),dp2px(256));
        ImageView image = (ImageView)pageViews.get(position).findViewById(R.id.image);

        image.setImageBitmap(bmp);
        // Position 1 is the last page; its listeners are set again each time it is instantiated,
        // replacing the previous ones.
        if (position == 1) {
            btnStart = (Button)pageViews.get(position).findViewById(R.id.group_start);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof Start) {
                        ((Start) mContext).enterApp();
                    }
                    if (mContext instanceof GuidesActivity) {
                        ((GuidesActivity) mContext).finish();
                    }
                }
            });

            cbAgree = (CheckBox)pageViews.get(position).findViewById(R.id.cb_agree);
            cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        btnStart.setEnabled(true);
                        btnStart.setBackgroundResource(R.drawable.btn_rectgl_blue_splash);
                    } else {
                        btnStart.setEnabled(false);
                        btnStart.setBackgroundResource(R.drawable.btn_rectgl_blue_splash_disable);
                    }
                }
            });

            tvAgreement = (TextView)pageViews.get(position).findViewById(R.id.tv_agreement);
            tvAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof Start) {
                        ((Start) mContext).showAgreement();
                    }
                }
            });
        }
        return pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ImageView image = (ImageView)pageViews.get(position).findViewById(R.id.image);
        if (image != null) {
            recycleBitmapDrawable((BitmapDrawable)image.getDrawable());
        }
        // The cast requires the root of every page layout to be a RelativeLayout.
        container.removeView((RelativeLayout)object);
    }

    Button btnStart;
    CheckBox cbAgree;
    TextView tvAgreement;

    private static void recycleBitmapDrawable(BitmapDrawable bd){
        if (bd != null){
            recycleBitmap(bd.getBitmap());
        }
        System.gc();
    }

    private static void recycleBitmap(Bitmap bmp) {
        if(bmp != null && !bmp.isRecycled()){
            bmp.recycle();
        }
    }

    public int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.625, 300 dp gives
        // 787.5 + 0.5 = 788 px.
        return (int)(mContext.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
