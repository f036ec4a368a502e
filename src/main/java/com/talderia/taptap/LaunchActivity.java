/*
 * Shows a loading screen at app start, gets permissions, prepares local game resources and then
 * opens MainActivity. onCreate starts a permission check on a worker thread. When permissions are
 * granted, unzipGame copies the bundled www assets to the local preload path if needed.
 * checkGameUpdate then asks GameUpdate for the version list, and startUpdateGame downloads and
 * unpacks any updates. Progress goes to the tip label, and each failure opens a Quit/Try again
 * dialog. On success, enterMainActivity stores the notch geometry in PublicDef offsets and starts
 * MainActivity, passing along any data Uri from the launch intent.
 */
package com.talderia.taptap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.herosdk.HeroSdk;
import com.herosdk.SdkSplashActivity;
import com.ellavex.FileUtils;
import com.ellavex.GameUpdate;
import com.ellavex.PermissionsCheck;
import com.ellavex.PublicDef;
import com.ellavex.TxtDownLoadUtil;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSplashStop opens MainActivity directly. That path is separate from the copy-and-update path
 * that ends in enterMainActivity.
 */
public class LaunchActivity extends SdkSplashActivity {

    private int requestCode = 10000;
    /**
     * Loaded once in onCreate and applied to the tip label on every showTopTip call; it is null
     * until then.
     */
    private Typeface textFont = null;
    /**
     * Created in onCreate, and its callback starts unzipGame. onRequestPermissionsResult and
     * onResume both use it, so it must exist before either of them runs.
     */
    PermissionsCheck permissionsCheck = null;
    /**
     * Makes unzipGame run only once per activity instance, even if the permission callback fires
     * again after a return from settings. A failed copy clears it, so a retry copies again.
     */
    private Boolean isUnzipGame = false;
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Typeface.createFromAsset throws if the asset is missing, which would stop onCreate here
        // before any later step.
        textFont = Typeface.createFromAsset(getAssets(),"www/resource/sourcehansanssc_bold.otf");
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.loading_layout);

        // Clears the tip label. showTopTip posts to the UI thread, so the update runs after
        // setContentView has built label_tip.
        showTopTip("");

        Log.e("LaunchActivity   ", "LaunchActivity   onCreate "  );

        requestCode = 0;
        Log.e("LaunchActivity", "onCreate");
        // PublicDef must be initialised before the permission check and pushData, which read its
        // paths, URLs and ids.
        PublicDef.init(this);
        // onComplete may run off the UI thread, since CheckPermissions is started on a worker
        // thread below. For that reason unzipGame sends all its UI updates through runOnUiThread.
        permissionsCheck = new PermissionsCheck(this,new PermissionsCheck.OnPermissionOkCallback() {
            @Override
            public void onComplete() {
                unzipGame();
            }
        });
        // The check runs on its own thread so onCreate returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                permissionsCheck.CheckPermissions();
            }
        }).start();

        // Logs launch step 1, with uid and sid both set to "0".
        pushData("1","0","0");
    }

    /**
     * Builds a query on PUSH_DATA_URL with action advert_log, the time in epoch milliseconds,
     * channel, device id and step, then fetches it through TxtDownLoadUtil. The launch never waits
     * on this report. Its reply is only parsed to log it, and the progress and failure callbacks
     * do nothing.
     */
    private void pushData(String step ,String uid ,String sid){

        String url = PublicDef.PUSH_DATA_URL + "?action=advert_log";
        url += "&sid=" + sid;
        url += "&appID=" + PublicDef.PUSH_DATA_APPID;
        url += "&logtime=" + new Date().getTime();
        url += "&uid=" + uid;
        // The channel id gets a prefix: channel 5 becomes hero_platform_5.
        url += "&channel=hero_platform_" + HeroSdk.getInstance().getChannelId();
        url += "&source=android";
        url += "&runtimeType=android";
        url += "&device=" + HeroSdk.getInstance().getDeviceId(this);

        url += "&step=" + step;

        TxtDownLoadUtil.get().download(url, new TxtDownLoadUtil.OnTxtDownloadListener() {
            @Override
            public void onDownloadSuccess(String textContent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing only checks that the reply is JSON. A non-JSON reply throws,
                            // so the stack trace is printed and the text is not logged.
                            new JSONObject(textContent);
                            Log.e("mainActivit", textContent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onDownloading(float progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });


            }

            @Override
            public void onDownloadFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                    }
                });

            }

        });
    }

    private void checkPackageVer(final LaunchActivity.CheckVerListener listener) {

    }

    /**
     * Starts MainActivity and closes this screen without the copy, update or notch steps of
     * enterMainActivity. It also does not forward the launch intent's data.
     */
    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    private interface CheckVerListener {
        void callback(Boolean needUpdate);
    }

    private void fullScreenAdaptation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to permissionsCheck first so that a grant can trigger unzipGame. The super
        // call still lets the base class handle the result.
        permissionsCheck.onRequestPermissionsResult(requestCode,permissions,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Combines immersive sticky (API 19 and up, low profile below that) with flags that hide the
     * status and navigation bars and lay content out beneath them.
     */
    private int getSystemUiFlag()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE)
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * Applies those flags to the decor view. Any exception is swallowed, so a failure here has no
     * further effect.
     */
    public void hideNavigationBar()
    {
        try
        {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlag());
        } catch (Exception e)
        {
        }
    }

    /**
     * When PublicDef reports that the asset game is needed, copies the bundled www entries to the
     * preload path and rewrites a font URL in index.html. It then records the asset version and
     * moves on to checkGameUpdate. Otherwise it goes straight to the update check.
     */
    private void unzipGame(){
        if(isUnzipGame){
            return;
        }
        isUnzipGame = true ;

        if(PublicDef.getIsNeedLoadAssetGame()){
            if(PublicDef.isZh())
                showTopTip("资源解压中，请稍等0%");
            else
                showTopTip("Unzipping resources… Please wait 0%");
            // targetPath is joined to each name by plain concatenation, so it must end with a path
            // separator.
            String targetPath = PublicDef.getLocalPreloadGamePath();

            // Only the non-zip source is handled here. With isZipFileSrcAsset set, this method
            // ends after showing the 0% tip.
            if(!PublicDef.isZipFileSrcAsset){
                try {
                    // Only the top level of www is listed, and each top-level name is passed to
                    // FileUtils.copyAssets. An empty www gives zero loop passes, but the version
                    // is still recorded and the update check still runs.
                    String [] flist=getAssets().list("www");
                    int flistLen = flist.length;
                    for(int i=0;i< flistLen ;i++){
                        String iFileName = flist[i] ;
                        FileUtils.copyAssets(this,"www/" + iFileName,targetPath + iFileName,null);

                        // Progress is entries done over the total, truncated. With 3 entries it
                        // reads 33, 66, then 100.
                        int progress = (int) (((float) (i + 1) / flistLen) * 100.0f);
                        if(PublicDef.isZh())
                            showTopTip("资源解压中，请稍等" + progress + "%");
                        else
                            showTopTip("Unzipping resources… Please wait " + progress + "%");


                        // After index.html is copied, the copy is read back, its bundled font URL
                        // is replaced with PublicDef.fontPath, and the file is overwritten.
                        if(iFileName.equals("index.html")){
                            // Thread.sleep can throw InterruptedException, which the catch below
                            // treats as a failed copy.
                            Thread.sleep(30);
                            String fileHtml = FileUtils.readFile(new File(targetPath + iFileName));
                            fileHtml = fileHtml.replace("file:///android_asset/www/resource/8ballfont.ttf",PublicDef.fontPath);
                            FileUtils.writeFile(fileHtml, targetPath + iFileName);
                        }
                    }
                    // The version is recorded only after every entry is copied. An exception
                    // anywhere above skips this and the update check, and shows the error dialog.
                    PublicDef.updateGameVer(PublicDef.assetGameVer,this);
                    // Clears the progress text before the update check takes over the label.
                    showTopTip("");
                    checkGameUpdate();

                } catch (Exception e) {
                    e.printStackTrace();
                    isUnzipGame = false;
                    updateErrorDialog(PublicDef.isZh() ? "错误" : "Error",
                            PublicDef.isZh() ? "资源解压失败。" : "Unzipping resources failed.");
                }
            }
        }else {
            // Nothing to copy, so the tip is cleared and the version check starts at once.
            showTopTip("");
            checkGameUpdate();
        }
    }

    /**
     * Truncates toward zero, so 99.9 becomes "99".
     */
    private String formatProgress(float progress){
        return "" + (int)(progress);
    }


    /**
     * Creates one GameUpdate on first use and reuses it for the version check and for
     * startUpdateGame. The callback may arrive off the UI thread: updateErrorDialog posts itself,
     * and startUpdateGame is posted explicitly.
     */
    private void checkGameUpdate(){
        if(_gameUpdate == null){
            _gameUpdate = new GameUpdate(this);
        }
        _gameUpdate.checkGameUpdate(new GameUpdate.OnUpdateUrlListListener() {
            @Override
            public void callback(ArrayList list, boolean isVersionOk ) {
                if(!isVersionOk){
                    updateErrorDialog("Error", "Checking version failed,Please check your network.");
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startUpdateGame();
                        }
                    });
                }
            }
        });
    }

    private AlertDialog apkDialog;
    private void goToGooglePlayUpdateDialog(final String title,final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_verUpdateDialog == null){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LaunchActivity.this);
                    _verUpdateDialog = dialog.setTitle(title).setMessage(msg)
                            .setPositiveButton("Google Play", new AlertDialog.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    goToGooglePlay();
                                    _verUpdateDialog.dismiss();
                                    _verUpdateDialog = null;
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    _verUpdateDialog.show();
                }
            }
        });
    }


    /**
     * Runs GameUpdate.updateGame and shows its progress in the tip label. Success always leads to
     * enterMainActivity, whether or not anything was updated. Failure shows a toast and the
     * Quit/Try again dialog.
     */
    private void startUpdateGame(){
        if(_gameUpdate == null){
            _gameUpdate = new GameUpdate(this);
        }
        _gameUpdate.updateGame(new GameUpdate.OnGameUpdateListener() {
            // Start events show nothing; the first progress event sets the text.
            @Override
            public void onDownloadStart(int curCount, int totalCount) {
            }

            @Override
            public void onDownloadProgress(float progress, int curCount, int totalCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(PublicDef.isZh()){
                            // With curCount 2, totalCount 5 and progress 40.7, the label reads
                            // "Downloading resources 2/5...40%" in the English branch.
                            showTopTip("下载资源" + curCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }else {
                            showTopTip("Downloading resources " + curCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }
                    }
                });


            }

            @Override
            public void onUnZipStart(int curCount, int totalCount) {
            }

            @Override
            public void onUnZipProgress(float progress, int curCount, int totalCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(PublicDef.isZh()) {
                            showTopTip("解压资源" + curCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }else {
                            showTopTip("Unzipping resources " + curCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }
                    }
                });
            }

            @Override
            public void onUpdateSuccess(final boolean isHasUpdate) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The completed tip stays visible until enterMainActivity's notch callback
                        // starts MainActivity.
                        if(isHasUpdate){
                            if(PublicDef.isZh()) {
                                showTopTip("更新完成");
                            }else {
                                showTopTip("Update completed");
                            }
                        }

                        // 开启主页面
                        enterMainActivity();
                    }
                });
            }

            @Override
            public void onUpdateFailed(String msg,final int updateErrorType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = "Error";
                        String message = "";

                        if(PublicDef.isZh()){
                            title = "错误";
                            // Type 0 means the version check failed; any other value is reported
                            // as a failed update.
                            if(updateErrorType == 0){
                                message = "检测版本失败，请检查网络。";
                            }else {
                                message = "更新失败，请检查网络。";
                            }
                        }else {
                            if(updateErrorType == 0){
                                message = "Version check failed, please check your network.";
                            }else {
                                message = "Update failed,Please check your network.";
                            }
                        }


                        // The toast and the dialog show the same message. The dialog cannot be
                        // cancelled, so it stays until a button is pressed.
                        Toast.makeText(LaunchActivity.this, message, Toast.LENGTH_LONG).show();
                        updateErrorDialog(title, message);
                    }
                });
            }
        });
    }

    /**
     * Non-null while the error dialog is open, so repeated failures show only one dialog. Each
     * button clears it before acting.
     */
    private AlertDialog _updateErrDialog;
    private AlertDialog _verUpdateDialog;
    /**
     * Can be called from any thread because it posts to the UI thread. It shows nothing if a
     * dialog is already open or the activity is finishing, so a failure that arrives after Quit
     * does not reopen it.
     */
    private void updateErrorDialog(final String title,final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_updateErrDialog == null && !isFinishing()){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LaunchActivity.this);
                    _updateErrDialog = dialog.setTitle(title).setMessage(msg)
                            .setPositiveButton("Quit", new AlertDialog.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    _updateErrDialog.dismiss();
                                    _updateErrDialog = null;
                                    // Quit only finishes this activity.
                                    finish();
                                }
                            }).setNegativeButton("Try again", new AlertDialog.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    _updateErrDialog.dismiss();
                                    _updateErrDialog = null;
                                    // A retry restarts from the version check, not just the failed
                                    // download, or from the copy when that failed.
                                    if (isUnzipGame) checkGameUpdate(); else unzipGame();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    _updateErrDialog.show();
                }
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // enterMainActivity reads getIntent, so storing the new intent makes it forward the data
        // Uri of the latest launch.
        setIntent(intent);
    }


    /**
     * Created on first use by checkGameUpdate or startUpdateGame and kept for later calls.
     */
    private GameUpdate _gameUpdate;


    private Double apkVersion;
    private String apkUrl;
    private String apkSize;
    private String apkDes;

    /**
     * Measures the full display and asks NotchScreenManager for cutout rectangles. It stores the
     * left and right offsets in PublicDef in density-independent units, then starts MainActivity
     * with the launch Uri.
     */
    private void enterMainActivity() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, so screenWidth is the whole physical width
        // used to decide which side a notch is on.
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        final int screenWidth = outMetrics.widthPixels;
        final float screenDensity = outMetrics.density;

        // 获取异形屏幕的信息
        PublicDef.viewOffsetLeft = 0.0f ;
        // Both offsets are reset first, so a screen without a notch leaves them at 0 rather than
        // at an earlier value.
        PublicDef.viewOffsetRight = 0.0f ;

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        PublicDef.screenRotation = rotation ;


        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("NotchScreen", "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {

                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i("NotchScreen", "notch screen Rect =  " + rect.toShortString() + " right " + rect.right + " left " + rect.left + " top " + rect.top + " bottom " + rect.bottom);
                        // Only the rect's width is used. A rect from left 0 to right 120 gives 120
                        // pixels.
                        float notchValue = rect.right - rect.left;


                        // A rect that starts past mid-screen counts as a right-side notch. On a
                        // 2400-pixel-wide screen with density 3, a rect from 2280 to 2400 sets
                        // viewOffsetRight to 120/3 = 40. If there are several rects on one side,
                        // the last one wins.
                        if(rect.left > screenWidth * 0.5){
                            PublicDef.viewOffsetRight = notchValue / screenDensity;
                        }else {
                            PublicDef.viewOffsetLeft = notchValue / screenDensity;
                        }
                    }
                    Log.i("NotchScreen", " PublicDef.viewOffsetLeft " + PublicDef.viewOffsetLeft + " PublicDef.viewOffsetRight " + PublicDef.viewOffsetRight);
                }


                Log.e("LaunchActivity", "enterMainActivity");
                Intent intent = getIntent();
                Intent intentmainAct = new Intent(LaunchActivity.this, MainActivity.class);
                Uri url = intent.getData();
                if(url != null){
                    intentmainAct.setData(url);
                }


                // Turns off the transition animation for the switch to MainActivity.
                overridePendingTransition(0, 0);
                finish();
                startActivity(intentmainAct);

            }
        });


    }

    private boolean isDir(String dir) {
        try {
            String[] fileNames = getAssets().list(dir);
            if (fileNames.length > 0) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Can be called from any thread, as the update goes through runOnUiThread. The label is looked
     * up each time and skipped if the current layout lacks it.
     */
    private void showTopTip(final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tipLabel = findViewById(R.id.label_tip);
                if(tipLabel != null){
                    // The font is applied on every call; a null textFont leaves the default font.
                    tipLabel.setTypeface(textFont);
                    tipLabel.setText(content);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the user was sent to the permission settings, returning here reruns the check, which
        // may now reach unzipGame. The flag is cleared first so later resumes don't repeat the
        // check.
        if(permissionsCheck.isJumpPermissionSetView) {
            permissionsCheck.isJumpPermissionSetView = false ;
            permissionsCheck.CheckPermissions();
        }
    }


    public void goToGooglePlay(){

    }

    /**
     * Returns this app's versionName, or null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

}
