package com.melnerio.app.activities;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.melnerio.app.Constants;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.event.CroutonTappedEvent;
import com.melnerio.app.utils.SpaceShip;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Base of the app's screens. While the screen is resumed it shows the croutons, the action bar
 * spinner and the progress overlay that events on the bus ask for. It also starts and ends the
 * Flurry session.
 */
public class BaseFitActivity extends SherlockFragmentActivity
{
	/**
	 * Otto finds @Subscribe methods only on the class of the object registered, and subclasses
	 * board themselves, so the base's subscribers live in this separate object.
	 */
	private final UiEventHandler uiEventHandler = new UiEventHandler();

	private View overlay;
	private TextView overlayText;

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SpaceShip.board(uiEventHandler);
	}

	@Override
	protected void onPause()
	{
		SpaceShip.disembark(uiEventHandler);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Croutons still queued for this screen would keep it alive.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	/**
	 * Covers the content with a view that shows a spinner and the message and takes every touch.
	 * Must run on the UI thread. Showing it again only changes the message.
	 */
	public void showProgressOverlay(String message)
	{
		if (overlay == null)
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setBackgroundColor(0xCC000000);
			// A clickable view consumes the touches, so nothing below it can be used.
			layout.setClickable(true);
			layout.addView(new ProgressBar(this));

			overlayText = new TextView(this);
			overlayText.setTextColor(Color.WHITE);
			overlayText.setGravity(Gravity.CENTER);
			layout.addView(overlayText);

			overlay = layout;
		}

		overlayText.setText(message);
		if (!isOverlayShowing())
		{
			addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Must run on the UI thread. Does nothing when the overlay is not showing.
	 */
	public void hideProgressOverlay()
	{
		if (isOverlayShowing())
		{
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
	}

	public boolean isOverlayShowing()
	{
		return overlay != null && overlay.getParent() != null;
	}

	/**
	 * A crouton with a clickable request hails a CroutonTappedEvent with its request code and data
	 * when tapped.
	 */
	private void showCrouton(final CroutonEvent event)
	{
		Crouton crouton = Crouton.makeText(this, event.getMessage(), event.getStyle());
		if (event.hasClickableRequest())
		{
			crouton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SpaceShip.hail(new CroutonTappedEvent(event.getRequestCode(), event.getData()));
				}
			});
		}
		crouton.show();
	}

	/**
	 * Events may be hailed on a background thread, so each one moves to the UI thread.
	 */
	private class UiEventHandler
	{
		@Subscribe
		public void onCroutonEvent(final CroutonEvent event)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showCrouton(event);
				}
			});
		}

		@Subscribe
		public void onActionBarSpinnerEvent(final ActionBarSpinnerEvent event)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setSupportProgressBarIndeterminateVisibility(event.isVisible());
				}
			});
		}

		@Subscribe
		public void onShowOverlayEvent(final ShowOverlayEvent event)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showProgressOverlay(getString(event.stringResId));
				}
			});
		}

		@Subscribe
		public void onHideOverlayEvent(HideOverlayEvent event)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideProgressOverlay();
				}
			});
		}
	}

	/**
	 * Asks the screen to block input behind an overlay that shows a message.
	 */
	public static class ShowOverlayEvent
	{
		public final int stringResId;

		public ShowOverlayEvent(int stringResId)
		{
			this.stringResId = stringResId;
		}
	}

	/**
	 * Asks the screen to hide the overlay.
	 */
	public static class HideOverlayEvent
	{
	}
}
