/*
 * Builds the shared screen frame: a navigation drawer, a toolbar and a group of five floating
 * buttons, with this activity as the click listener for the header, the buttons and the drawer
 * menu. onCreate must inflate the layout before any view lookup, then wires the listeners and
 * calls anim() once. Button taps go to onClick and drawer picks go to onNavigationItemSelected,
 * and both start other activities or view intents. The open or closed state of the button group
 * lives only in isFabOpen, which anim() flips on every call.
 */
package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.service.BTCommService;
import com.telroto.pegasus.preferance.PrefManager;

public class BaseActivity extends AppCompatActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "BaseActivity";

    /**
     * Request codes 1 to 4 are protected so other activities can use them; they must stay distinct
     * so each result can be matched to its request.
     */
    protected static final int REQUEST_CONNECT_DEVICE = 1;
    protected static final int REQUEST_ENABLE_BT = 2;
    protected static final int REQUEST_FINISH_RECEIVE = 3;
    protected static final int REQUEST_SEND_FILE = 4;

    /**
     * Set to this in onCreate, so it is null until onCreate has run.
     */
    protected Context context;
    protected String mConnectedDeviceName = null;
    protected Intent serviceIntent;

    private AppBarConfiguration mAppBarConfiguration;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout navHeaderLayout;
    private TextView textVersion;
    private Toolbar toolbar;
    protected FloatingActionButton fabAdd, fabHome, fabMessage, fabYouTube, fabRemote;
    private Animation animRotOpen, animRotClose, animFabOpen, animFabClose;
    /**
     * Chooses which set of animations the next anim() call plays; it starts false, so the first
     * call plays the open set.
     */
    private Boolean isFabOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first, or the lookups return
        // null.
        setContentView(R.layout.activity_main);
        context = this;

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header is a separate view inside the NavigationView, so its children are found from
        // the header, not from the activity.
        View nav_header = navigationView.getHeaderView(0);
        navHeaderLayout = nav_header.findViewById(R.id.nav_header_layout);
        navHeaderLayout.setOnClickListener(this);
        textVersion = nav_header.findViewById(R.id.textVersion);
        String version = "Version : " + BuildConfig.VERSION_NAME;
        textVersion.setText(version);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The icon opens the drawer by a direct openDrawer call on the start edge; no drawer
        // toggle is attached to the toolbar.
        toolbar.setNavigationIcon(R.drawable.ic_menu_list);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Navigation Icon!!");
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        // Each animation is loaded once and the same instance is shared by all the buttons that
        // play it.
        animRotOpen = AnimationUtils.loadAnimation(context, R.anim.fab_rotation_open);
        animRotClose = AnimationUtils.loadAnimation(context, R.anim.fab_rotation_close);
        animFabOpen = AnimationUtils.loadAnimation(context, R.anim.fab_open);
        animFabClose = AnimationUtils.loadAnimation(context, R.anim.fab_close);

        fabAdd = findViewById(R.id.fabAdd);
        fabHome = findViewById(R.id.fabHome);
        fabMessage = findViewById(R.id.fabMessage);
        fabYouTube = findViewById(R.id.fabYouTube);
        fabRemote = findViewById(R.id.fabRemote);

        fabAdd.setOnClickListener(this);
        fabHome.setOnClickListener(this);
        fabMessage.setOnClickListener(this);
        fabYouTube.setOnClickListener(this);
        fabRemote.setOnClickListener(this);

        // Runs before any tap, so isFabOpen becomes true and the first tap on fabAdd plays the
        // close animations.
        anim();
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_wpt, R.id.nav_track, R.id.nav_set,
                R.id.nav_manual, R.id.nav_device, R.id.nav_settings)
                .setDrawerLayout(drawerLayout)
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Uri uri;
        switch (view.getId()) {
            case R.id.nav_header_layout:
                // A tap on the drawer header only closes the drawer.
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.fabAdd:
                anim();
                break;
            // Toggles the group, then CLEAR_TOP with SINGLE_TOP brings back an existing
            // MainActivity in the task, finishing the activities above it, instead of stacking a
            // new copy.
            case R.id.fabHome:
                anim();
                intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            // Opens the address held in a string resource with ACTION_VIEW; unlike Home and
            // Remote, it does not toggle the button group.
            case R.id.fabMessage:
                uri = Uri.parse(getString(R.string.mainbtn_notice));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            // Opens a fixed web address; the button group state is left as it is.
            case R.id.fabYouTube:
                uri = Uri.parse("https://www.youtube.com/channel/CHANNEL_ID");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.fabRemote:
                anim();
                startActivity(new Intent(context, RemoteActivity.class));
                break;
            default:
                break;
        }
    }

    //* CircleFAB 처리 *//
    public void anim() {
        // Only animations are started here; this method never changes the visibility or enabled
        // state of the buttons, so they keep receiving taps whichever way isFabOpen points.
        if (isFabOpen) {
            fabAdd.startAnimation(animRotClose);
            fabHome.startAnimation(animFabClose);
            fabMessage.startAnimation(animFabClose);
            fabYouTube.startAnimation(animFabClose);
            fabRemote.startAnimation(animFabClose);
            isFabOpen = false;
        } else {
            fabAdd.startAnimation(animRotOpen);
            fabHome.startAnimation(animFabOpen);
            fabMessage.startAnimation(animFabOpen);
            fabYouTube.startAnimation(animFabOpen);
            fabRemote.startAnimation(animFabOpen);
            isFabOpen = true;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // This method will trigger on item Click of navigation menu
        Intent intent;
        // The in-app screens close the drawer first and use CLEAR_TOP with SINGLE_TOP, so each
        // screen has at most one instance above the root of the task.
        switch (item.getItemId()) {
            case R.id.nav_wpt:
                drawerLayout.closeDrawer(Gravity.START);
                intent = new Intent(context, WptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.nav_track:
                drawerLayout.closeDrawer(Gravity.START);
                intent = new Intent(context, TrkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.nav_set:
                drawerLayout.closeDrawer(Gravity.START);
                intent = new Intent(context, UserSetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.nav_manual:
                // The manual address depends on whether CommonUtil.getLanguage() equals "KO"; the
                // drawer is not closed for this item.
                intent = new Intent(Intent.ACTION_VIEW);
                if (CommonUtil.getLanguage().equals("KO")) {
                    intent.setData(Uri.parse("http://manual-ko.example/mediawiki"));
                } else {
                    intent.setData(Uri.parse("http://manual-en.example/mediawiki"));
                }
                startActivity(intent);
                break;
            // The Bluetooth state is read from the stored preference, not from the service; unless
            // it equals STATE_CONNECTED, only a toast is shown and the drawer stays open.
            case R.id.nav_device:
                // 3 = connected
                if (PrefManager.getInstance(context).getBtState() != BTCommService.STATE_CONNECTED) {
                    Toast.makeText(context, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                    startActivity(new Intent(context, DeviceInfoActivity.class));
                }
                break;
            case R.id.nav_settings:
                drawerLayout.closeDrawer(Gravity.START);
                intent = new Intent(context, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
        // Returning true marks the item as handled for every ID, including IDs that match no case.
        return true;
    }
}
