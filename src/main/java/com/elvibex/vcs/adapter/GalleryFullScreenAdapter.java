/*
 * Pages through a list of local photos full screen, loading each stored path as a file URI into a
 * zoomable Fresco view. Page views removed by destroyItem go into a pool and instantiateItem hands
 * them back out, so views are inflated only when the pool is empty. A single tap on any photo runs
 * the Runnable given to the constructor.
 */
package com.elvibex.vcs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.elvibex.vcs.R;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.view.frescoView.ZoomableDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览图片
 */
public class GalleryFullScreenAdapter extends PagerAdapter {

    private Context mContext;

    private List<PhotoBean> photoList;

    /**
     * Pool of detached page views; 3 is only the starting capacity, not a limit.
     */
    private List<View> views;
    private Runnable runnable;

    public GalleryFullScreenAdapter(Context context, List<PhotoBean> photoList, Runnable runnable) {
        views = new ArrayList<View>(3);
        this.mContext = context;
        this.photoList = photoList;
        this.runnable = runnable;
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        int size = views.size();
        // Takes the most recently released view, so after pages A and then B are destroyed the
        // next page reuses B.
        if (size > 0) {
            view = views.get(size - 1);
            views.remove(size - 1);
        } else {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            view = inflater.inflate(R.layout.item_gallery_shower, container, false);
        }

        ZoomableDraweeView photo = (ZoomableDraweeView) view.findViewById(R.id.ivPhoto);

        // The stored path is prefixed with the file scheme, so it has to be an absolute path on
        // the device.
        final String url = "file://" + photoList.get(position).getPhotoPath();
        Uri uri = Uri.parse(url);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        // Passing the view's current controller lets Fresco reuse it for the new request instead
        // of keeping the old one alive, which matters when a pooled view is rebound.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setTapToRetryEnabled(true)//设置点击重试
                .setOldController(photo.getController()) //这里主要是设置释放之前的控制器
                .build();
        photo.setController(controller);
        // The tag records which photo a page view currently shows.
        view.setTag(url);


        //单击回调
        photo.setTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                runnable.run();
                // Returning false leaves the tap unconsumed after the callback has run.
                return false;
            }
        });



        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        if (v != null) {
            container.removeView(v);
            // The removed view goes back into the pool for the next instantiateItem.
            views.add(v);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
        // destroys and rebuilds all of them.
        return POSITION_NONE;
    }
}
