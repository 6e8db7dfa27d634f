/*
 * Shows a dashboard screen whose tiles each open another screen, picked by the tile's position in
 * parallel title and class-name string arrays. onCreate inflates the classic tile layout, sets the
 * action bar title and loads the background image scaled to the largest texture size the device
 * supports. Lifecycle, back and menu events go to shared helpers. onDestroy detaches drawables
 * recursively so the view tree and image can be freed.
 */
package com.li.rai2017;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

public class Dashboard_000 extends SherlockActivity implements View.OnClickListener, ClassNamesProvider{
    int _activityIndex = -1;
    private static ClassicModeResolver classicModeResolver = new ClassicModeResolver();
	private boolean _useAppNameTitle = true;
    private boolean _unusedFlag = true;

    private ImageView _background;
    /**
     * Scales the intrinsic height by the width ratio; the float cast keeps the fraction until the
     * final truncation, e.g. 400x300 at width 800 gives 300*800/400 = 600.
     */
    private int getMaintainAspectHeight(Drawable drawable, int canvasWidth) {
        return (int) ((float) drawable.getIntrinsicHeight() * canvasWidth / drawable.getIntrinsicWidth());
    }

    /**
     * Mirror of getMaintainAspectHeight: e.g. 400x300 at height 600 gives 400*600/300 = 800.
     */
    private int getMaintainAspectWidth(Drawable drawable, int canvasHeight) {
        return (int) ((float) drawable.getIntrinsicWidth() * canvasHeight / drawable.getIntrinsicHeight());
    }

    // Rescales the layer to the screen width when it fills horizontally,
    // otherwise to the height below the action bar when it fills vertically.
    private void restoreLayerAspectRatio(LayerDrawable layerDrawable, int layer) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable)layerDrawable.findDrawableByLayerId(layer);
        int gravity = bitmapDrawable.getGravity();
        // Each check needs both bits of the fill mask, so FILL matches both flags and the width
        // branch wins.
        boolean maintainAspectW = (gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL;
        boolean maintainAspectH = (gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL;
        if (maintainAspectW) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = getMaintainAspectHeight(bitmapDrawable, width);
            setLayerBitmapScaled(layerDrawable, layer, bitmapDrawable.getBitmap(), width, height, gravity);
        } else if (maintainAspectH) {
            int width;
            int height;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // The usable height is the screen height minus the bar, e.g. 1280 - 96 = 1184;
                // without an action bar the layer is left unscaled.
                height = ab.getHeight();
                height = dm.heightPixels - height;
                width = getMaintainAspectWidth(bitmapDrawable, height);
                setLayerBitmapScaled(layerDrawable, layer, bitmapDrawable.getBitmap(), width, height, gravity);
            }
        }
    }

    private void setLayerBitmapScaled(LayerDrawable layerDrawable, int layer, Bitmap bitmap, int width, int height, int gravity) {
        // Filtering is on, so the scaled image is smoothed; the new drawable keeps the old gravity
        // so the layer stays placed the same way.
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (bitmapScaled != null) {
            BitmapDrawable bitmapDrawableScaled = new BitmapDrawable(getResources(), bitmapScaled);
            bitmapDrawableScaled.setGravity(gravity);
            layerDrawable.setDrawableByLayerId(layer, bitmapDrawableScaled);
        }
    }

	private void unbindDrawables(View view) {
		// remove all background image references

        if (_background != null) {
            // _background is nulled after clearing, so only the first call of the recursion
            // touches it.
            _background.setImageDrawable(null);
            _background.setBackgroundDrawable(null);
            _background = null;
        }
		if (view.getBackground() != null) {
			// Clearing the callback stops the drawable from holding a reference back to its view.
			view.getBackground().setCallback(null);
		}
        if (view instanceof ViewGroup) {
			// Children are unbound before removeAllViews, so every descendant's background is
			// detached first.
			for (int i = 0 ; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
            ((ViewGroup) view).removeAllViews();
        }
	}

	@Override
    public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Names the same array that getClassNamesArray reads, for callers that need the id rather than
	 * the strings.
	 */
	public int getClassNamesArrayResId() {
		return R.array.activity_000_classes;
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, which may finish the activity.
		ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only direct children of the dashboard layout count as tiles, so their child index lines
        // up with both arrays.
        if (view != null && view.getParent() instanceof ScrollableDashboardLayout) {
        	String[] items = getResources().getStringArray(R.array.activity_000_titles);
        	String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            ScrollableDashboardLayout dashboard = (ScrollableDashboardLayout) findViewById(R.id.dashboard_layout);
            // The tile's position selects from the parallel arrays, e.g. the third tile gives
            // index 2, so classes[2] is launched with items[2] as its label.
            int index = dashboard.indexOfChild(view);
            Assert.assertTrue("Calculated item position too large for number of items in activity_classes array.", index < classes.length);
            String label = items[index];
            if (index < classes.length) {
                ActivityLauncher.launch(this, classes[index], label);
            }
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_000_layout);

		ViewStub stub;
		stub = (ViewStub) findViewById(R.id.classic);
		if (stub != null) {
			stub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(ViewGroup.NO_ID);
			View inflatedLayout = stub.inflate();
			if (inflatedLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            // Either the app name is shown with home disabled, or the per-activity setup runs with
            // an index found once and cached, -1 meaning not looked up yet.
            if (_useAppNameTitle) {
                ActionBarHelper.setHomeOptions(actionBar, true, false);
                String title = getString(R.string.app_name);
                ActionBarHelper.setTitle(actionBar, title);
                actionBar.setHomeButtonEnabled(false);
            } else {
                if (_activityIndex == -1) {
                    _activityIndex = ActionBarHelper.findActivityIndex(this);
                }
                ActionBarHelper.setHomeOptions(actionBar, false, classicModeResolver.resolve(this, "classic"));
                ActionBarHelper.setupForActivity(this, actionBar, _activityIndex);
            }
		}
        _background = (ImageView) findViewById(R.id.background_image);
        if (_background != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // TextureSizeHelper's limits are static, so once measured on one screen later
                // creations skip adding the measuring view.
                final boolean maxTextureSizeInvalid = TextureSizeHelper.maxTextureWidth <= 0 || TextureSizeHelper.maxTextureHeight <= 0;
                if (maxTextureSizeInvalid) {
                    // measures the maximum texture size once it is drawn
                    ViewGroup contentGroup = (ViewGroup) findViewById(android.R.id.content);
                    if (contentGroup != null) {
                        MaxTextureSizeView textureSizeView = new MaxTextureSizeView(this);
                        contentGroup.addView(textureSizeView);
                    }
                }
            } else {
                // Older versions get a fixed 1024x1024 limit, set before loadScaledImage reads it.
                TextureSizeHelper.maxTextureWidth = 1024;
                TextureSizeHelper.maxTextureHeight = 1024;
            }
            TextureSizeHelper.loadScaledImage(_background, getResources(), R.drawable.dashboard_000_background_image);
		}
        // rootViewEnabled is declared further down, but field initializers run before onCreate, so
        // it is already set here.
        if (rootViewEnabled) ActivityLifecycleHelper.attachToRootView(this, (LinearLayout) findViewById(R.id.RootView));

		StartupTracker.onActivityCreated(this);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Only id 0 is built here; any other id falls back to the platform.
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}//switch
		return dialog;
	}

    private boolean shareMenuEnabled = true;
    private boolean rootViewEnabled = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        if (shareMenuEnabled) {
            // The share menu is inflated before the default menu, so its items come first.
            inflater.inflate(R.menu.dashboard_options_menu, menu);

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    // The history file stores how often each share target is used, so the share
                    // list can be ranked across launches.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(ShareIntentFactory.createShareIntent(this));
                }
            }
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
		// Unbinding happens after super.onDestroy, when the views are no longer shown; the gc call
		// only requests a collection.
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A menu item the helper consumes stops here; otherwise the default handling runs.
		if (ActionBarHelper.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        // The helper is told before super, while the activity is still in the resumed state.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
        // Unlike onPause, the helper runs after super, once the activity is active.
        super.onResume();
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!_useAppNameTitle) {
			// Only the per-activity title mode needs refreshing, using the index cached in
			// onCreate.
			ActionBarHelper.refreshForActivity(this.getSupportActionBar(), _activityIndex);
		}
		ActivityLifecycleHelper.onStart(this);
	}

	@Override
	protected void onStop() {
        super.onStop();
		// As with onStart and onResume, the helper is notified after super.
		ActivityLifecycleHelper.onStop(this);
	}

}
