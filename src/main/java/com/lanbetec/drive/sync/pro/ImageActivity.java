/*
 * Full-screen pager over a folder's photo paths, opened with the list and a start position in its
 * intent. Deleting through the menu removes both the file and its path. Because the pager adapter
 * reports every item as POSITION_NONE, notifyDataSetChanged rebuilds the pages around the new
 * list. finish() is overridden so that every way of leaving, the back button included, returns the
 * edited list and the current index.
 */
package com.lanbetec.drive.sync.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanbetec.cloud.sync.PhotoGridActivity;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.Utils;

import java.util.ArrayList;

/**
 * Pages through a folder's photos. Leaving returns the list, less deleted photos, and the index
 * of the photo shown, as PhotoGridActivity.RESULT_PHOTO_RETURN.
 */
public class ImageActivity extends Activity {

	private ArrayList<String> imageUrls;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		imageUrls = getIntent().getStringArrayListExtra("imageUrls");
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The empty check keeps get() from failing once every photo has been deleted.
		if (item.getItemId() == R.id.menu_delete && !imageUrls.isEmpty()) {
			String url = imageUrls.get(viewPager.getCurrentItem());
			if (ImageUtils.deleteFile(url, this)) {
				imageUrls.remove(url);
				viewPager.getAdapter().notifyDataSetChanged();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		Intent result = new Intent();
		result.putStringArrayListExtra("imageUrls", imageUrls);
		result.putExtra("index", viewPager.getCurrentItem());
		// Set before super.finish() so that the caller receives it.
		setResult(PhotoGridActivity.RESULT_PHOTO_RETURN, result);
		super.finish();
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild each page after a change, so a
			// deleted photo does not stay on screen.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(ImageActivity.this);
			int size = Utils.getShortSide(ImageActivity.this);
			// Decodes each page to fit a square of the screen's short side instead of loading the
			// full-size image.
			image.setImageBitmap(ImageUtils.loadBitmap(imageUrls.get(position), size, size));
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
