package com.melnerio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.melnerio.app.R;
import com.melnerio.app.adapters.NotificationListAdapter;
import com.melnerio.app.model.oldapi.NotificationInfoDict;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.NotificationManager;
import com.melnerio.app.utils.OnNotificationsUpdated;

import java.util.ArrayList;

/**
 * List screen with the main drawer on the left and the notifications drawer on the right. It
 * reports which drawer opened through {@link #onDrawerOpened(boolean)}.
 */
public class FTListWithNotificationsActivity extends FTFlurryListActivity
        implements OnNotificationsUpdated {

    /**
     * This screen's drawer listener. It is held here because NavDrawerHelper keeps only weak
     * references.
     */
    private ActionBarDrawerToggle drawerToggle;
    private ListView notificationsList;
    private NotificationListAdapter notificationsAdapter;

    /**
     * The drawer layout gets this screen's own toggle, which also tells the two drawers apart.
     */
    @Override
    protected void setupDrawerLayout(int drawerLayoutResId) {
        super.setupDrawerLayout(drawerLayoutResId, false);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(drawerLayoutResId);
        drawerToggle = new ActionBarDrawerToggle(this, getSupportActionBar(), drawerLayout,
                R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FTListWithNotificationsActivity.this.onDrawerOpened(
                        notificationsList != null && drawerView == notificationsList);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                FTListWithNotificationsActivity.this.onDrawerClosed();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Fills the right-hand drawer list with the notifications and loads them. A tap marks the
     * notification read and opens what it is about.
     */
    protected void setupNotificationsDrawer(int listViewId) {
        notificationsList = (ListView) findViewById(listViewId);
        notificationsAdapter = new NotificationListAdapter(this, R.layout.notification_list_item,
                new ArrayList<NotificationInfoDict>(
                        NotificationManager.getSharedInstance().getAllNotifications()));
        notificationsList.setAdapter(notificationsAdapter);
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotification(notificationsAdapter.getItem(position));
            }
        });

        refreshNotifications();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Called when a drawer has opened; notificationsDrawer tells whether it is the notifications
     * one.
     */
    protected void onDrawerOpened(boolean notificationsDrawer) {
        onDrawerOpened();
    }

    public boolean isMainDrawerOpen() {
        return isDrawerOpen();
    }

    public void toggleMainDrawer() {
        toggleDrawer();
    }

    public boolean isNotificationsDrawerOpen() {
        return getNavHelper().isDrawerRightOpen();
    }

    public void toggleNotificationsDrawer() {
        getNavHelper().toggleRightDrawer();
    }

    public void refreshNotifications() {
        NotificationManager.getSharedInstance().refreshNotifications(this);
    }

    public void clearUnreadNotifications() {
        NotificationManager.getSharedInstance().markAllNotificationsAsRead(this);
    }

    /**
     * The action bar icon: the unread count in a round badge, red while anything is unread.
     */
    public Drawable getNotificationBitmap() {
        int count = NotificationManager.getSharedInstance().getNotificationCount();
        String text = count > 99 ? "99+" : String.valueOf(count);

        int size = (int) (32 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(count > 0 ? 0xFFE0403A : 0xFF9E9E9E);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(FontHelper.getInstance(this).getFontBold());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * (text.length() > 2 ? 0.35f : 0.5f));
        // The baseline is moved so the text is centred vertically.
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);

        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void onNotificationsUpdated(int newNotificationCount) {
        if (notificationsAdapter != null) {
            notificationsAdapter.clear();
            for (NotificationInfoDict notification : NotificationManager.getSharedInstance().getAllNotifications()) {
                notificationsAdapter.add(notification);
            }
        }
        // The menu shows the new count.
        supportInvalidateOptionsMenu();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Follows and referrals open the user's profile, group notifications the group, and the
     * others the entry they are about.
     */
    private void openNotification(NotificationInfoDict notification) {
        if (notification == null) {
            return;
        }
        NotificationManager.getSharedInstance().markNotificationAsRead(this, notification.id);

        Intent intent;
        switch (notification.type) {
            case FOLLOW:
            case REFERRAL:
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("user_id", notification.getActingUser().id);
                break;
            case GROUP:
            case NEWCHALLENGE:
                intent = new Intent(this, GroupActivity.class);
                intent.putExtra("group_id", notification.group.id);
                break;
            default:
                intent = new Intent(this, StreamEntryActivity.class);
                intent.putExtra("itemId", notification.entry_id);
                break;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }
}
