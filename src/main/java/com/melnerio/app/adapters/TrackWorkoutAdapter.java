/*
 * Feeds a drag-sortable list of workout actions from a cursor. It inserts a group-name header
 * before the first row of each group and binds each row's exercise name, set count, image and
 * controls. Taps, long presses and overflow-menu choices do not act directly; they post events
 * through SpaceShip.hail for the activity to handle. Reorder mode, switched with setReorderMode,
 * swaps each bound row's overflow button and overlay for a drag handle. SectionController plugs
 * into the DragSortListView and clamps the floating row against the nearer on-screen section
 * header above or below the dragged position.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackWorkoutActivity;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.PicassoHelper;
import com.melnerio.app.utils.SpaceShip;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.SortedMap;
import java.util.TreeMap;

import org.holoeverywhere.widget.PopupMenu;

public class TrackWorkoutAdapter extends CursorSectionDragSortAdapter
{
	private LayoutInflater inflater;
	/**
	 * Read by bindView to choose the row layout, so it must only change through setReorderMode,
	 * which also triggers the rebind.
	 */
	boolean isReorderMode = false;

	public TrackWorkoutAdapter(Context context, Cursor c, int flags)
	{
		super(context, c, flags);

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Builds a map from list position to group name, where a list position counts both cursor rows
	 * and the headers already inserted before them. Example: rows root, A, A, root, B at cursor
	 * positions 0 to 4 give A at 1 + 0 = 1 and B at 4 + 1 = 5, so the list reads root, header A,
	 * A, A, root, header B, B. The loop starts from the cursor's current position, so the cursor
	 * must sit before its first row.
	 */
	@Override
	protected SortedMap<Integer, Object> initializeSections(Cursor cursor)
	{
		TreeMap<Integer, Object> sections = new TreeMap<Integer, Object>();

		int numOfSections = 0;
		int position = 0;
		while(cursor.moveToNext())
		{
			if(!isRoot(cursor))
			{
				String groupName = cursor.getString(cursor.getColumnIndex("GroupName"));
				// Only the first row carrying a group name opens a section; a later row with the
				// same name, even after other groups, adds no second header.
				if(!sections.containsValue(groupName))
				{
					// each earlier section header shifts the list position by one
					sections.put(position + numOfSections, groupName);
					numOfSections++;
				}
			}
			// Root rows still count here, because they take up list positions between the headers.
			++position;
		}

		return sections;
	}

	/**
	 * Scans the rows in order for the given _id and returns the list position of the first match,
	 * header offset included. A null cursor or no match yields 0, the same value as a match on the
	 * first list row. The scan moves the shared cursor and leaves it on the last row checked.
	 */
	public int getPositionById(long workoutActionId)
	{
		Cursor cursor = getCursor();
		if(cursor != null)
		{
			for(int i = 0; i < cursor.getCount(); i++)
			{
				if(cursor.moveToPosition(i))
				{
					long workout_action_id_row = cursor.getLong(cursor.getColumnIndex("_id"));
					if(workout_action_id_row == workoutActionId)
					{
						return getListPosition(i);
					}
				}
			}
		}

		return 0;
	}

	public void setReorderMode(boolean on)
	{
		// Skipping an unchanged value avoids a needless rebind of every visible row.
		if(on == isReorderMode) return;
		
		isReorderMode = on;
		// Sends the visible rows through bindView again so each one picks up the reorder or normal
		// branch.
		notifyDataSetChanged();
	}
	
	public boolean isReorderMode()
	{
		return isReorderMode;
	}

	// ************************************* //
	//          START - Section Stuff
	// ************************************* //

	@Override
	protected View newSeparatorView(Context context, Object section, ViewGroup parent)
	{
		// The holder is stored as the view tag so bindSeparatorView can reuse the looked-up
		// TextView when the header view is recycled.
		View view = inflater.inflate(R.layout.item_track_workout_group_header, parent, false);
		SectionViewHolder holder = new SectionViewHolder(view);
		view.setTag(holder);

		return view;
	}

	@Override
	protected void bindSeparatorView(View view, Context context, Object section)
	{
		SectionViewHolder holder = (SectionViewHolder) view.getTag();
		// Section values come from initializeSections, which only stores group-name strings, so
		// the cast holds.
		holder.groupName.setText((String) section);
	}

	public static class SectionViewHolder
	{
		TextView groupName;

		public SectionViewHolder(View view)
		{
			groupName = (TextView) view.findViewById(R.id.font_view_group_section);
		}
	}

	/**
	 * Starts drags from the drag_handle view in each row and turns removal off, so rows can only
	 * be moved.
	 */
	public static class SectionController extends DragSortController
	{

		DragSortListView mDslv;
		private TrackWorkoutAdapter mAdapter;
		private int mPos;

		public SectionController(DragSortListView dslv, TrackWorkoutAdapter adapter)
		{
			super(dslv, R.id.drag_handle, 0, 0);
			setRemoveEnabled(false);

			mDslv = dslv;
			mAdapter = adapter;
		}

		/**
		 * Remembers the dragged list position for onDragFloatView and builds a fresh row, with no
		 * recycled view passed in, tinted with the drag colour.
		 */
		@Override
		public View onCreateFloatView(int position)
		{
			mPos = position;
			View v = mAdapter.getView(position, null, mDslv);
			v.setBackgroundResource(R.color.fitcolor_dragpurple);
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint)
		{
			int first = mDslv.getFirstVisiblePosition();
			final int lvDivHeight = mDslv.getDividerHeight();

			int _dragHeight = -1;

			// constrain the floating View's top and bottom
			// to the section dividers around the dragged item

			if (_dragHeight == -1)
			{
				_dragHeight = floatView.getHeight();
			}

			int mTopPos = -1;
			int mBottomPos = -1;
			// Finds the nearest header above mPos (largest position below it) and the nearest one
			// below it (smallest position above it); -1 means none. Example: headers at 0, 4 and 9
			// with mPos 6 give mTopPos 4 and mBottomPos 9.
			for (int Section : mAdapter.getSectionPositions())
			{
				if (Section < mPos)
				{
					if (Section > mTopPos)
					{
						mTopPos = Section;
					}
				}
				else if (mBottomPos == -1 && Section > mPos)
				{
					mBottomPos = Section;
				}
				else if (Section > mPos && Section < mBottomPos)
				{
					mBottomPos = Section;
				}
			}

			// Child indexes count from the first visible row, and getChildAt returns null for a
			// header that is off screen or absent, which turns off that side's limit.
			View sect0 = mDslv.getChildAt(mTopPos - first);
			View sect1 = mDslv.getChildAt(mBottomPos - first);

			// A limit left at 0 marks a missing header for isTopSectionDividerCloser.
			int limit1 = 0;
			if (sect0 != null)
			{
				// upward drag
				limit1 = sect0.getBottom() + lvDivHeight;
			}
			// The lower limit subtracts the row height so the float's bottom edge, not its top,
			// stops at the lower header.
			int limit2 = 0;
			if (sect1 != null)
			{
				// downward drag
				limit2 = sect1.getTop() - lvDivHeight - _dragHeight;
			}

			// If none of the following doSomething's are applied,
			// the float View does not move.
			if (isTopSectionDividerCloser(limit1, limit2, floatPoint.y, _dragHeight) && sect0 != null)
			{
				// move the float view based on it's top bound
				if (floatPoint.y < limit1)
				{
					floatPoint.y = limit1;
				}
			}

			else if (sect1 != null)
			{
				// basic case
				if (floatPoint.y > limit2)
				{
					floatPoint.y = limit2;
				}
			}
		}

		/**
		 * Picks the header to clamp against by comparing the float's vertical centre with each
		 * limit; a zero limit counts as absent. Example: limits 100 and 500, floatY 150 and height
		 * 80 give centre 190 and distances 90 and 310, so the top header wins.
		 */
		private boolean isTopSectionDividerCloser(int topLimit, int bottomLimit, float floatY, int dragHeight)
		{
			if (topLimit == 0) return false;
			else if (bottomLimit == 0) return true;
			else
			{
				// dragHeight / 2 is integer division, so an odd height drops half a pixel.
				int ctr = (int) (floatY + dragHeight / 2);
				int bd0 = Math.abs(ctr - topLimit);
				int bd1 = Math.abs(bottomLimit - ctr);
				return (bd0 < bd1);
			}
		}

		@Override
		public void onDestroyFloatView(View floatView)
		{
			// do nothing
		}

	}

	// ************************************* //
	//          END - Section Stuff
	// ************************************* //

	// ************************************* //
	//          START - Normal stuff
	// ************************************* //
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The ViewHolder tag lets bindView skip repeated findViewById calls on recycled rows.
		View view = inflater.inflate(R.layout.item_track_workout, parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);

		return view;
	}

	/**
	 * Both mode branches set the button, overlay and handle visibility, because a recycled row may
	 * arrive bound for the other mode.
	 */
	@Override
	public void bindView(final View view, Context context, final Cursor cursor)
	{
		final ViewHolder holder = (ViewHolder) view.getTag();

		// The cursor is shared and later binds move it, so the row index is saved now and the
		// click handler moves back to it.
		final int cursorPosition = cursor.getPosition();
		final int position = getListPosition(cursorPosition);

		String title = cursor.getString(cursor.getColumnIndex("ExerciseName"));
		holder.textTitle.setText(title);

		int setNumber = cursor.getInt(cursor.getColumnIndex("SetCount"));
		// getQuantityString picks the plural form from setNumber and also formats setNumber into
		// the text.
		holder.textSetNumber.setText(context.getResources().getQuantityString(R.plurals.track_workout_set_count, setNumber, setNumber));

		String imageUrl = cursor.getString(cursor.getColumnIndex("ImageMediumUrl"));
		PicassoHelper.withExercise(context, imageUrl).into(holder.imageView);

		// Root rows have no group; grouped rows get the group background that joins them visually
		// under their header.
		if (isRoot(cursor))
		{
			holder.layout.setBackgroundResource(android.R.color.transparent);
			holder.layout.setPadding(0, 0, 0, 0);
		}
		else
		{
			holder.layout.setBackgroundResource(R.drawable.list_group);
		}
		
		// In reorder mode taps and the overflow button are disabled and only the drag handle
		// shows, which SectionController uses to start drags.
		if(isReorderMode)
		{
			view.setClickable(false);
			view.setLongClickable(false);
			holder.button.setClickable(false);
			holder.button.setVisibility(View.INVISIBLE);
			holder.overlay.setVisibility(View.INVISIBLE);
			holder.handle.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Guards against a cursor with fewer rows by the time of the tap, since the
					// index was captured at bind time.
					if (cursor != null && cursorPosition < cursor.getCount())
					{
						cursor.moveToPosition(cursorPosition);
						long workoutActionId = cursor.getLong(cursor.getColumnIndex("_id"));
						
						// The event carries the row view and its list position, header offset
						// included, along with the action id.
						SpaceShip.hail(new WorkoutAdapterClickEvent(view, workoutActionId, position));
					}
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					// A long press asks the activity for reorder mode; clearing the pressed state
					// stops the row staying highlighted, and returning true consumes the press so
					// no click follows.
					SpaceShip.hail(new TrackWorkoutActivity.ReorderEvent());
					view.setPressed(false);
					return true;
				}
			});

			// The ids are read now, while the cursor sits on this row, because the menu listener
			// runs later.
			final long actionId = cursor.getLong(cursor.getColumnIndex("_id"));
			final long groupId = cursor.getLong(cursor.getColumnIndex("GroupId"));
			// The holder's popup is reused across recycled rows, so its listener is replaced on
			// each bind to point at this row's ids.
			holder.popUp.setOnMenuItemClickListener(popListener(context, actionId, groupId));
			
			holder.button.setVisibility(View.VISIBLE);
			holder.overlay.setVisibility(View.VISIBLE);
			holder.handle.setVisibility(View.GONE);
			
			holder.button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					holder.popUp.show();
				}
			});
		}
	}

	/**
	 * Maps each overflow-menu item to an event carrying this row's ids; any other item id posts a
	 * crouton instead.
	 */
	private PopupMenu.OnMenuItemClickListener popListener(final Context context, final long actionId, final long groupId)
	{
		return new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.popup_track_workout_duplicate:
						SpaceShip.hail(new TrackWorkoutActivity.DupActionEvent(actionId));
						break;

					case R.id.popup_track_workout_delete:
						SpaceShip.hail(new TrackWorkoutActivity.DeleteActionEvent(actionId));
						break;

					case R.id.popup_track_workout_reorder:
						SpaceShip.hail(new TrackWorkoutActivity.ReorderEvent());
						break;

					case R.id.popup_track_workout_group:
						SpaceShip.hail(new TrackWorkoutActivity.GroupActionEvent(actionId, groupId));
						break;
						
					default:
						SpaceShip.hail(new CroutonEvent("TODO", (CroutonHelper.STYLE_TODO)));
				}

				return false;
			}
		};
	}

	/**
	 * A row counts as root only when its IsRoot column holds 1.
	 */
	private boolean isRoot(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex("IsRoot")) == 1;
	}

	public static class ViewHolder
	{
		ImageView imageView;
		FontView textTitle;
		FontView textSetNumber;
		View overlay;
		ImageButton button;
		ImageView handle;
		PopupMenu popUp;
		RelativeLayout layout;

		public ViewHolder(View view)
		{
			imageView = (ImageView) view.findViewById(R.id.image_view_workout_list_item);
			textTitle = (FontView) view.findViewById(R.id.font_view_title_workout_list_item);
			textSetNumber = (FontView) view.findViewById(R.id.font_view_sets_workout_list_item);
			button = (ImageButton) view.findViewById(R.id.button_overflow_workout_list_item);
			handle = (ImageView) view.findViewById(R.id.drag_handle);
			overlay = view.findViewById(R.id.view_drag_list_overlay);
			layout = (RelativeLayout) view.findViewById(R.id.relative_layout_item_track_workout);

			// The menu anchors to the overflow button and is inflated once per row view, so
			// bindView only swaps its listener.
			popUp = new PopupMenu(view.getContext(), button);
			popUp.inflate(R.menu.popup_menu_track_workout);
		}
	}

	// ************************************* //
	//           END - Normal stuff
	// ************************************* //
	
	public static class WorkoutAdapterClickEvent
	{
		/**
		 * Holds values captured at bind time, so handlers need not read the cursor again.
		 */
		private long workoutActionId;
		private int position;
		private View view;
		
		public WorkoutAdapterClickEvent(View view, long workoutActionId, int position)
		{
			this.workoutActionId = workoutActionId;
			this.position = position;
			this.view = view;
		}
		
		public long getWorkoutActionId()
		{
			return workoutActionId;
		}
		
		public int getPosition()
		{
			return position;
		}
		
		public View getView()
		{
			return view;
		}
	}

}
