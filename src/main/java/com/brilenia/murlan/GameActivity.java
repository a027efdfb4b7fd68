/*
 * Runs the single-player game screen. On creation it shows the game layout full screen with the
 * display kept on, reports a screen view to an analytics tracker and sets up in-app billing. In
 * onCreateStart it then builds and starts a SinglePlayerGamePlay. Each public method that takes a
 * View passes the view straight to the gamePlay method of the same name, with start and end debug
 * logging around it. The gamePlay field is shared by these handlers, the back-press dialog and the
 * pause and stop hooks, so all of them rely on onCreateStart having run first.
 */
package com.brilenia.murlan;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brilenia.murlan.game.SinglePlayerGamePlay;
import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.Utilities;
import com.brilenia.murlan.util.bill.ActivityInappBillUtil;

public class GameActivity extends BaseActivity {
    private final static LocalLog log = new LocalLog(GameActivity.class);

    //Objects
    SinglePlayerGamePlay gamePlay;

    @Override
    protected void onCrateInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_game);

        //Set screen full no notification and no bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display awake while this activity runs; onDestroy clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Obtain the shared Tracker instance.
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        // The screen name is set on the tracker before the hit is built, so the screen view sent
        // next is recorded under that name.
        tracker.setScreenName("Game Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Initialize Bill
        mBillUtil = new ActivityInappBillUtil(this, 1);
    }

    @Override
    protected void onCreateStart() {
        log.debug("[onCreateStart] called...");
        // Built from this activity and the inherited API client. Every handler and lifecycle hook
        // below dereferences gamePlay, so a call that reaches them before this line would throw a
        // NullPointerException.
        gamePlay = new SinglePlayerGamePlay(this, mGoogleApiClient);
        gamePlay.start();
    }

    @Override
    protected void start() {
        log.debug("[start] " + "INIT");
        try {

        } finally {
            log.debug("[start] " + "END");
        }
    }

    //-------------------------
    // Listeners
    //-------------------------

    public void startGame(View view) {
        // Same pattern in each handler below: gamePlay does the work, and the finally block logs
        // END even if the game code throws.
        log.debug("[startGame] " + "INIT");
        try {
            gamePlay.startGame(view);
        } finally {
            log.debug("[startGame] " + "END");
        }
    }

    public void passHand(View view) {
        log.debug("[passHand] " + "INIT");
        try {
            gamePlay.passHand(view);
        } finally {
            log.debug("[passHand] " + "END");
        }
    }

    public void changeCardWithLast(View view) {
        log.debug("[changeCardWithLast] " + "INIT");
        try {
        gamePlay.changeCardWithLast(view);
        } finally {
            log.debug("[changeCardWithLast] " + "END");
        }
    }

    public void changeCards(View view) {
        log.debug("[changeCards] " + "INIT");
        try {
            gamePlay.changeCards(view);
        } finally {
            log.debug("[changeCards] " + "END");
        }
    }

    public void throwCard(View view) {
        log.debug("[throwCard] " + "INIT");
        try {
            gamePlay.throwCard(view);
        } finally {
            log.debug("[throwCard] " + "END");
        }
    }

    //-------------------------
    // Menu base functionalities
    //-------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Builds a yes/no popup with the exit confirmation text. Both of its images are then
        // looked up and made visible before their click handlers are attached.
        final Dialog dialog = Utilities.prepareYesNoPopup(this,
                getString(R.string.exitConfirmMsg));
        ImageView koImage = dialog.findViewById(R.id.ko_image);
        ImageView okImage = dialog.findViewById(R.id.ok_image);
        koImage.setVisibility(View.VISIBLE);
        okImage.setVisibility(View.VISIBLE);

        // Choosing ko only closes the dialog, and the game keeps running.
        koImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Choosing ok saves the total time, closes the dialog and finishes the activity. Finishing
        // still passes through onStop, which calls saveTotTimeGained a second time.
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save Tot live time saved
                gamePlay.saveTotTimeGained();
               dialog.dismiss();
               GameActivity.this.finish();
            }
        });
        dialog.show();
    }

    //-------------------------
    // Lifecycle overrides
    //-------------------------


    @Override
    protected void onStart() {
        log.debug("[onStart] " + "INIT");
        try {
            super.onStart();

        } finally {
            log.debug("[onStart] " + "END");
        }
    }

    @Override
    protected void onRestart() {
        log.debug("[onRestart] " + "INIT");
        try {
            super.onRestart();
        } finally {
            log.debug("[onRestart] " + "END");
        }
    }

    @Override
    public void onResume() {
        log.debug("[onResume] " + "INIT");
        try {
            super.onResume();
        } finally {
            log.debug("[onResume] " + "END");
        }
    }

    @Override
    protected void onPause() {
        log.debug("[onPause] " + "INIT");
        try {
            // Points are sent before the base pause handling; if sending throws, super.onPause()
            // is skipped but END is still logged.
            gamePlay.sendPointsToLeaderboard();
            super.onPause();
        } finally {
            log.debug("[onPause] " + "END");
        }
    }

    @Override
    protected void onStop() {
        log.debug("[onStop] " + "INIT");
        try {
            //save Tot live time saved
            gamePlay.saveTotTimeGained();
            // The time is saved before the base stop handling runs, so any stop of the screen
            // records it, not only an exit confirmed in the dialog.
            super.onStop();

        } finally {
            log.debug("[onStop] " + "END");
        }
    }

    @Override
    protected void onDestroy() {
        log.debug("[onDestroy] " + "INIT");
        try {
            // Undoes the keep-screen-on flag added in onCrateInit before the base class tears the
            // activity down.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.onDestroy();
        } finally {
            log.debug("[onDestroy] " + "END");
        }
    }

}
