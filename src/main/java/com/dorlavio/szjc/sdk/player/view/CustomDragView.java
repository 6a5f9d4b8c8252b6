/*
 * Layout that lets its first child be dragged by touch. After inflation it reads the screen size
 * and registers itself as the child's touch listener. Each move shifts the child by the raw
 * pointer delta since the previous event. The new position is kept between the screen edges
 * horizontally, and between 0 and screen height minus 50 vertically. The child is then placed
 * through margins at a fixed 380 by 70 dp size.
 */
package com.dorlavio.szjc.sdk.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorlavio.szjc.sdk.util.CommonUtils;

public class CustomDragView extends RelativeLayout implements View.OnTouchListener {

	private View dragChild;

	/** 记录上一次触摸位置 **/
	int lastRawX, lastRawY;

	/** 允许滑动的最大高度 **/
	int maxTop;

	/** 记录屏幕宽度 **/
	int screenWidth;

	public CustomDragView(Context context) {
		this(context, null);
	}

	public CustomDragView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomDragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 获取最大可允许滑动的高度和屏幕宽度
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		// Keeps a 50 px band at the bottom of the screen out of reach; the value is in pixels, not
		// dp.
		maxTop = dm.heightPixels - 50;
		// The layout must hold at least one child by the time inflation finishes.
		dragChild = getChildAt(0);
		// 设置Touch监听的View
		dragChild.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// 获取一次按下事件的坐标，记录下
		case MotionEvent.ACTION_DOWN:
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();
			break;
		// 拖动移动过程中，对view进行判断然后移动
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used because they do not change as the child moves under
			// the finger; going from raw x 100 to raw x 130 gives dx 30.
			int dx = (int) event.getRawX() - lastRawX;
			int dy = (int) event.getRawY() - lastRawY;
			int left = v.getLeft() + dx;
			int top = v.getTop() + dy;
			int right = v.getRight() + dx;
			int bottom = v.getBottom() + dy;
			// 不让超过屏幕两侧
			if (left < 0) {
				left = 0;
				right = left + v.getWidth();
			}
			if (right > screenWidth) {
				right = screenWidth;
				left = right - v.getWidth();
			}
			// 不让超过屏幕顶部
			if (top < 0) {
				top = 0;
				bottom = top + v.getHeight();
			}
			// 不让超过屏幕底部
			if (bottom > maxTop) {
				bottom = maxTop;
				top = bottom - v.getHeight();
			}
			layoutChild(left, top);
			// Storing the pointer after each move makes the next delta step-by-step rather than
			// measured from the press point.
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();
			break;

		default:
			break;
		}

		// 消费触摸事件
		return true;
	}

	/** 根据坐标重新设置View的布局 **/
	private void layoutChild(int left, int top) {
		// The top is clamped again against this layout's measured height. With a height of 1000, a
		// vent size of 140 and a top of 900, the gap of 100 is at most 140, so the top becomes
		// 860.
		int ventSize = CommonUtils.dp2px(70.0f);
		int width = CommonUtils.dp2px(380.0f);
		// 保证子View底部不超出父布局
		if (getMeasuredHeight() - top <= ventSize) {
			top = getMeasuredHeight() - ventSize;
		}
		// New params on every move give the child a fixed size, whatever its inflated size was.
		LayoutParams params = new LayoutParams(width, ventSize);
		params.leftMargin = left;
		params.topMargin = top;
		dragChild.setLayoutParams(params);
		requestLayout();
	}

}
