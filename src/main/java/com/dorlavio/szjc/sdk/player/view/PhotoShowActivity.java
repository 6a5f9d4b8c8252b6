/*
 * Full-screen image viewer. It reads a path list, a start index and a layout choice from the
 * launching intent. It shows the images in a swipeable pager and keeps an index/total label
 * matched to the selected page. Each page is a cached PhotoView inside a padded frame, and tapping
 * a photo or the cancel button closes the activity. GIF paths and paths with no file on disk go to
 * Glide; existing files are read and decoded on a pool thread. The lifecycle overrides wrap the
 * superclass calls in performance-tracing hooks.
 */
package com.dorlavio.szjc.sdk.player.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.photo.PhotoTapListener;
import com.dorlavio.szjc.sdk.view.photo.PhotoView;
import com.dorlavio.szjc.sdk.view.photo.ViewPagerFixed;
import com.velvalix.frame.core.io.FileBytesReader;
import com.velvalix.frame.thread.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public class PhotoShowActivity extends Activity implements ViewPager.OnPageChangeListener{
	
	private ViewPagerFixed viewPager;
	/**
	 * Filled from the "mImages" extra; getCount treats a null list as zero pages.
	 */
	private ArrayList<String> images;
	/**
	 * Zero-based index of the page on screen; the label shows it one-based.
	 */
	private int position = 0;
	private ImageView cancelButton;
	private TextView indexText;
	/**
	 * Set from the "style" extra; it picks which of the two layouts is inflated.
	 */
	private boolean useAltLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		// Extras must be read before setContentView, because useAltLayout decides which layout is
		// inflated.
		readIntentExtras();
		setContentView(useAltLayout ? R.layout.view_photo_pep
				: R.layout.pep_act_photo_show);
		initViews();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	private void initViews(){
		viewPager = (ViewPagerFixed) findViewById(R.id.hViewPager);
		cancelButton=(ImageView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				finish();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
		viewPager.setAdapter(new ImageAdapter());
		// The page listener is added only after this jump, so the jump does not reach
		// onPageSelected; the label is set directly on the next lines.
		viewPager.setCurrentItem(position);
		indexText = (TextView) findViewById(R.id.tv_index);
		updateIndexText();
		viewPager.addOnPageChangeListener(this);
	}

	private void updateIndexText() {
		// Position 2 with 5 images shows "3/5".
		indexText.setText((position + 1) + "/" + images.size());
	}
	
	public void readIntentExtras() {
		position = getIntent().getIntExtra("position", 0);
		useAltLayout = getIntent().getBooleanExtra("style", false);
		images=getIntent().getStringArrayListExtra("mImages");
	}

	public class ImageAdapter extends PagerAdapter {
		/**
		 * Keeps one PhotoView per index for as long as the adapter lives, so a page that scrolls
		 * back into range reuses its view.
		 */
		private Map<Integer, PhotoView> photoViews=new HashMap<Integer, PhotoView>();

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView photoView=photoViews.get(position);
			if(photoView==null){
				photoView=new PhotoView(container.getContext());
				photoViews.put(position, photoView);
				photoView.setOnPhotoTapListener(new PhotoTapListener() {
					
					@Override
					public void onPhotoTap(ImageView arg0, float arg1, float arg2) {
						finish();
					}
				});
			}
			// A cached view keeps its FrameLayout parent after destroyItem removes that frame from
			// the container, so the frame is reused; a new frame is built only the first time for
			// each index.
			FrameLayout frameLayout=(FrameLayout) photoView.getParent();
			if(frameLayout==null){
				frameLayout = new FrameLayout(getApplicationContext());
				frameLayout.setClipChildren(false);
				frameLayout.setClipToPadding(false);
				// 50 px of padding on every side, with clipping turned off, lets the photo draw
				// into the padding area.
				frameLayout.setPadding(50, 50, 50, 50);
				frameLayout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			String imgPath=images.get(position);
			// A load is skipped only when the tag is the same String object as the path, because
			// the check compares references.
			if(photoView.getTag()==null||photoView.getTag()!=imgPath)
				loadImage(imgPath,photoView);
			// The frame is both added and returned, so isViewFromObject matches the page by
			// identity.
			container.addView(frameLayout,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return frameLayout;
		}
		
		private void loadImage(String path,ImageView target){
			// The GIF check comes before the empty check and passes the path to Glide unchanged.
			if (path.toLowerCase().endsWith(".gif")) {
				Glide.with(PhotoShowActivity.this).load(path)
						.into(target);
				return;
			}
			if(!TextUtils.isEmpty(path)){
				String fullPath;
				// A path that already contains the resource root is used as it is; otherwise the
				// root is put in front of it. With root "/res/" and "a.jpg" the result is
				// "/res/a.jpg".
				if(!path.contains(SessionManager.getInstance().getResourceRootDir())){
				   fullPath=SessionManager.getInstance().getResourceRootDir()+path;
				}else{
				   fullPath=path;
				}
				final String finalPath=fullPath;

				final File file=new File(finalPath);
				if(file.exists()){
					// The read and the decode run on a pool thread; only setting the bitmap goes
					// back to the UI thread, where views must be touched.
					ThreadPoolManager.getSecondSinglePool().execute(new Runnable() {
						@Override
						public void run() {
							byte[] data= FileBytesReader.readBytes(finalPath);
							final Bitmap bitmap=NBSBitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									target.setImageBitmap(bitmap);
								}
							});
						}
					});
				}else{
					// When no local file exists, Glide gets the original path, not the one with
					// the root in front.
					Glide.with(PhotoShowActivity.this).load(path).into(target);
				}
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		NBSActionInstrumentation.onPageSelectedEnter(arg0, this);
		// Keeps position in step with the pager so the label shows the selected page.
		position=arg0;
		updateIndexText();
		NBSActionInstrumentation.onPageSelectedExit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass()
				.getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		super.onStop();
	}
}
