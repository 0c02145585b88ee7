/*
 * Shows gallery images full screen in a ViewPager, starting at the page given in the launching
 * intent. A page indicator reports page changes, which update _index and the title, subtitle and
 * position texts. A confirmed single tap fades the info box, share box and close button out or
 * back in. The Facebook and Twitter buttons share when the user is logged in to that service.
 * Otherwise they ask for confirmation and start a login through LoginHelper, after which the user
 * has to tap share again.
 */
package nl.raltalin.plus.main.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.viewpagerindicator.CirclePageIndicator;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.GalleryItem;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.dialog.TwitterShareDialog;
import nl.raltalin.plus.main.shared.social.FacebookUtils;

import org.brickred.socialauth.AuthProvider;

public class ImageGalleryActivity extends FragmentActivity
{
	/**
	 * These extra keys must match between createIntent and onCreate.
	 */
	public  static final String GALLERY_ITEM_KEY = "GALLERY_ITEM";
	public  static final String INDEX_KEY = "INDEX";
	
	private GalleryItem[] _galleryItems;
	private int _index;
	/**
	 * Flipped by every _toggleSubviews call; true means the overlays are currently shown.
	 */
	private boolean _subviewsVisible = true;
	
	/**
	 * Build the launching intent here so the extras use the keys and types that onCreate reads
	 * back.
	 */
	public static Intent createIntent(Context context, GalleryItem[] galleryItems, int index)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, null, context, ImageGalleryActivity.class);
		intent.putExtra(GALLERY_ITEM_KEY, galleryItems);
		intent.putExtra(INDEX_KEY, index);
 
		return intent;
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_gallery);

		// extracting extras
		Bundle extras = getIntent().getExtras();
		// getParcelableArray returns a Parcelable[] rather than a GalleryItem[], so each element
		// is cast on its own instead of casting the whole array.
		Parcelable[] parcels = extras.getParcelableArray(GALLERY_ITEM_KEY);
		_galleryItems = new GalleryItem[parcels.length];
		
		for (int i = 0; i < parcels.length; i++)
			_galleryItems[i] = (GalleryItem)parcels[i];

		// A missing index extra reads as 0, the first page.
		_index = extras.getInt(INDEX_KEY);

		_initGallery();
	}

	private void _initGallery()
	{
		// viewpager
		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		// binding images to viewpager
		if(_galleryItems == null)
		{
			pager.setAdapter(new GalleryPagerAdapter(ImageGalleryActivity.this, null));
		}
		else
		{
			GalleryPagerAdapter pagerAdapter = new GalleryPagerAdapter(ImageGalleryActivity.this, _galleryItems);
			pager.setAdapter(pagerAdapter);
			// The pager is moved to the start page before the indicator is attached, so both show
			// the same page.
			pager.setCurrentItem(_index);

			// pageIndicator
			CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
			pageIndicator.setViewPager(pager, _index);
			
			// binding texts
			_onPageSelected(_index);
			
			// The listener is set on the indicator rather than the pager: the indicator receives
			// the pager's page changes and forwards them here.
			pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					// _index tracks the visible page for _toggleSubviews.
					_index = position;
					_onPageSelected(position);
				}
			});
		}

		// binding controls
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageGalleryActivity.this.finish();
			}
		});

		pager.setOnTouchListener(new View.OnTouchListener()
		{
			// onSingleTapConfirmed fires only once the tap cannot be part of a double tap, and
			// each confirmed tap toggles the overlays.
			private GestureDetector _detector = new GestureDetector(ImageGalleryActivity.this, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapConfirmed(MotionEvent event)
				{
					_toggleSubviews();
					return true;
				}
			});

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return _detector.onTouchEvent(event);
			}

		});
		
		ImageButton facebookButton = (ImageButton) findViewById(R.id.facebook);
		facebookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
				if (userStateModel.isLoggedIn(UserStateModel.Service.FACEBOOK))
				{
					Facebook facebook = ServiceContainer.getInstance().getFacebook();
					AuthProvider facebookAuthAdapter = userStateModel.getAuthProvider(UserStateModel.Service.FACEBOOK);
					// The access key from the SocialAuth grant is handed to the Facebook object
					// before its feed dialog opens.
					facebook.setAccessToken(facebookAuthAdapter.getAccessGrant().getKey());

					// All the dialog outcomes are ignored; the feed dialog handles the posting.
					facebook.dialog(ImageGalleryActivity.this, "feed",  FacebookUtils.getSharingParams(ImageGalleryActivity.this), new Facebook.DialogListener()
					{
						@Override
						public void onFacebookError(FacebookError e) {}

						@Override
						public void onError(DialogError e) {}

						@Override
						public void onComplete(Bundle values) {}

						@Override
						public void onCancel() {}
					});
				}
				else
				{
					// Confirming only starts the login; sharing is not continued afterwards.
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setMessage(getResources().getString(R.string.confirm_login_message));
					dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener()
					{
						@Override
						public void onConfirm()
						{							
							LoginHelper.login(UserStateModel.Service.FACEBOOK, ImageGalleryActivity.this);
						}
					
						@Override
						public void onCancel() {}
					});
					dialog.show(getSupportFragmentManager(), "confirmLoginDialog");
				}
			}
		});
		
		ImageButton twitterButton = (ImageButton) findViewById(R.id.twitter);
		twitterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
				if (userStateModel.isLoggedIn(UserStateModel.Service.TWITTER))
				{
					TwitterShareDialog dialog = new TwitterShareDialog();

					String appName = ServiceContainer.getInstance().getUtils().getAppName();
					// The share text is filled with four arguments: the app name, the selected
					// run's episode name, the app name with every "+" removed, and the current
					// run's hashtags joined with spaces.
					String runName = ServiceContainer.getInstance().getStateModel().getSelectedRun().getEpisode().getName();
					String hashtags = TextUtils.join(" ", ServiceContainer.getInstance().getStateModel().getCurrentRun().getTwitterHashtags());
					dialog.setMessage(String.format(ImageGalleryActivity.this.getResources().getString(R.string.twitter_share_message), appName, runName, appName.replace("+", ""), hashtags));
					dialog.show(getSupportFragmentManager(), "twitterShareDialog");
				}
				else
				{
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setMessage(getResources().getString(R.string.confirm_login_message));
					dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener()
					{
						@Override
						public void onConfirm()
						{
							LoginHelper.login(UserStateModel.Service.TWITTER, ImageGalleryActivity.this);
						}
					
						@Override
						public void onCancel() {}
					});
					dialog.show(getSupportFragmentManager(), "confirmLoginDialog");
				}
			}
		});		
	}
	
	/**
	 * The info box is faded only when the visible item has a title, because _onPageSelected keeps
	 * it hidden for untitled items. _index must therefore point at the visible page.
	 */
	private void _toggleSubviews()
	{
		RelativeLayout infoBox = (RelativeLayout) findViewById(R.id.infoBox);
		RelativeLayout shareBox = (RelativeLayout) findViewById(R.id.shareBox);
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		
		if(_subviewsVisible)
		{
			if(!_galleryItems[_index].getTitle().equals(""))
			{
				infoBox.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				infoBox.setVisibility(View.GONE);
			}

			shareBox.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			shareBox.setVisibility(View.GONE);
			
			closeButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			closeButton.setVisibility(View.GONE);
			
			// This sets the flag to false, the opposite of its value inside this branch.
			_subviewsVisible = _subviewsVisible ? false : true;
		}
		else
		{
			if(!_galleryItems[_index].getTitle().equals(""))
			{
				infoBox.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				infoBox.setVisibility(View.VISIBLE);
			}

			shareBox.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			shareBox.setVisibility(View.VISIBLE);
			
			closeButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			closeButton.setVisibility(View.VISIBLE);

			_subviewsVisible = _subviewsVisible ? false : true;
		}
	}

	/**
	 * Fills the info box for the item at position, or hides the box when the title is empty. The
	 * position text is 1-based: position 0 of 5 items shows "1/5".
	 */
	private void _onPageSelected(int position)
	{
		if(_galleryItems[position] != null)
		{
			String title = _galleryItems[position].getTitle();
	
			RelativeLayout infoBox = (RelativeLayout) findViewById(R.id.infoBox);

			if(!title.equals(""))
			{
				infoBox.setVisibility(View.VISIBLE);

				TextView titleView = (TextView) findViewById(R.id.title);
				titleView.setText(title);

				TextView subtitleView = (TextView) findViewById(R.id.subtitle);
				String subtitle = _galleryItems[position].getSubtitle();
				subtitleView.setText(subtitle);

				TextView positionView = (TextView) findViewById(R.id.position);
				positionView.setText(String.format("%d/%d", position+1, _galleryItems.length));
			}
			else
			{
				infoBox.setVisibility(View.GONE);
			}
		}
	}
}
