/*
 * TextView that, when it has a left or right compound drawable, shifts its canvas before the
 * normal draw so the icon and text are centered together as one group. With no such drawable it
 * draws exactly as a plain TextView would.
 */
package com.elvibex.vcs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DHCTextView extends TextView {
    public DHCTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DHCTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DHCTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(getTopCanvas(canvas));
    }

    /**
     * 算法:对canvas平移位移d的距离,d = (控件宽 - 图片宽 - 间隔 - 文字宽)/2,
     *      使图片与文字整体居中.
     */
    private Canvas getTopCanvas(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft == null) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 covers a right-side icon when there is none on the left.
                drawableLeft = drawables[2];
            }
            // Plain text with neither drawable is drawn as TextView draws it.
            if (drawableLeft == null) {
                return canvas;
            }
            /** 文字宽度*/
            float textWidth = getPaint().measureText(getText().toString());
            /** 图片宽度*/
            int drawableWidth = drawableLeft.getIntrinsicWidth();
            /** 文字与图片间隔*/
            int drawablePadding = getCompoundDrawablePadding();
            /** 计算总宽度*/
            float allWidth = textWidth + drawableWidth + drawablePadding;
            /** 剩余宽度, 设为右侧padding*/
            int paddingRight = (int) (getWidth() - allWidth);
            setPadding(0, 0, paddingRight, 0);/*需要注意left和right的设置,影响文字居中*/
            float left = (getWidth() - allWidth) / 2;
            canvas.translate(left, 0);
        }
        return canvas;
    }

}
