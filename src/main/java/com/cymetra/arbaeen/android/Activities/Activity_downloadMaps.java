/*
 * Lets the user download an offline map tile archive to external storage and unpack it, with a
 * progress bar and status text. onCreate checks the write-storage permission, asking for it
 * through Utils on API 23 and up. If the permission is held, it sets the downloaded and extracted
 * flags from whether the archive file and extraction folder already exist under zipPath. A tap on
 * the download row walks those flags: extracted stops there, downloaded-but-not-extracted starts
 * AsyncTaskUnzipper, and otherwise the networking library fetches the archive and its completion
 * callback starts the unzipper. The flags and permissionGranted are shared by the lifecycle
 * methods, the click handler and the async callbacks.
 */
package com.cymetra.arbaeen.android.Activities;

import com.cymetra.arbaeen.android.Constants;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.cymetra.arbaeen.android.Fragments.Fragment_NavigationDrawer;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.interfaces.InterfaceSearchFragment;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;
import com.cymetra.arbaeen.android.util.MenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.zip.ZipUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Activity_downloadMaps extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, InterfaceSearchFragment {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    ImageButton sos;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ImageButton navigation;

    TextView pageTitle;
    LinearLayout downloadMap;
    ProgressBar progressBar;
    Toolbar toolbar;

    TextView status;
    MenuHelper menuHelper;
    Utils utils;

    String filesDir;
    String zipPath;

    boolean initiated = false;
    boolean downloaded = false;
    boolean extracted = false;

    /**
     * No shown method reads dataPath or unzipPath; the archive and extraction paths are built from
     * zipPath plus the two names below.
     */
    String dataPath = filesDir + "/";
    String unzipPath = filesDir + "/";
    /**
     * downloadedFileName is the archive's file name and extractedFileName the folder it is
     * unpacked into, both directly under zipPath.
     */
    String downloadedFileName = "tiles";
    String extractedFileName = "offlineTiles";

    /**
     * On every return to the screen the saved "language" from the "user" preferences is applied
     * again, with "fa" as the default; any exception is only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
            utils = new Utils(this);
            utils.setLocal(sp.getString("language", "fa"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("user", MODE_PRIVATE);
        utils = new Utils(this);
        // The language is applied before setContentView, so the layout is inflated after the
        // locale is set.
        utils.setLocal(sp.getString("language", "fa"));
        setContentView(R.layout.activity_download_maps);
        filesDir = getFilesDir().getAbsolutePath();
        // zipPath is a folder on external storage that holds both the archive and the unpacked
        // tiles; it ends in "/" so names can be appended directly.
        zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zaeryar.arbaeen/";
        sos = (ImageButton) findViewById(R.id.imageButton_sos);
        sos.setOnClickListener(this);
        pageTitle = (TextView) findViewById(R.id.textview_pageTitle);
        downloadMap = (LinearLayout) findViewById(R.id.containerL_download);
        downloadMap.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);

        toolbar = (Toolbar) findViewById(R.id.navigation_action);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigation = (ImageButton) findViewById(R.id.imagebutton_navigation);

        Fragment_NavigationDrawer drawerFragment = (Fragment_NavigationDrawer)
                getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The drawer fragment is wired to this activity's drawer layout, toolbar and preferences.
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawerLayout), toolbar, sp);
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens from the right edge, and this button toggles it.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else
                    drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        status = (TextView) findViewById(R.id.textview_status);

        //permission
        // Below API 23 the permission is granted at install, so permissionPhoneStorage keeps its
        // initial PERMISSION_GRANTED and the file states are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionPhoneStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the request goes out under PERMISSION_CALLBACK.
        // onRequestPermissionsResult then only sets permissionGranted and does not check the
        // files, so both flags stay false until the next onCreate.
        if (permissionPhoneStorage != PackageManager.PERMISSION_GRANTED) {
            List<String> permissionsList = new ArrayList<>();
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            utils.askForPermissions(permissionsList, this, PERMISSION_CALLBACK);
        } else {
            File file = new File(zipPath + "/" + downloadedFileName);
            if (file.exists()) {
                downloaded = true;
                status.setText("اعمال نفشه ها");
            } else downloaded = false;

            // The extraction check runs second, so when both paths exist its status text replaces
            // the first one and the row stops taking taps.
            file = new File(zipPath + "/" + extractedFileName);
            if (file.exists()) {
                extracted = true;
                status.setText("آماده استفاده");
                downloadMap.setClickable(false);
            } else extracted = false;

            permissionGranted = true;
        }
    }

    /**
     * Starts as granted; only API 23 and up replace it with the real check result.
     */
    int permissionPhoneStorage = PackageManager.PERMISSION_GRANTED;
    static final int PERMISSION_CALLBACK = 0;
    /**
     * Gates every tap on the download row; while false a toast is shown instead.
     */
    boolean permissionGranted = false;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.containerL_download:
                if (permissionGranted) {
                    if (downloaded) {
                        if (extracted) {
                            status.setText("آماده استفاده");
                            downloadMap.setClickable(false);
                        } else
                            new AsyncTaskUnzipper().execute();
                    } else {
                        // The row takes no taps while the download runs; a failed one frees it.
                        downloadMap.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                        // The archive is fetched from DOWNLOAD_MAP_TILES_PATH into zipPath under
                        // downloadedFileName at high priority.
                        AndroidNetworking.download(Constants.DOWNLOAD_MAP_TILES_PATH, zipPath, downloadedFileName)
                                .setPriority(Priority.HIGH)
                                .build()
                                .setDownloadProgressListener(new DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesDownloaded, long totalBytes) {
                                        // The bar counts hundreds of bytes: for a 500000-byte file
                                        // the max is 5000, and after 250000 bytes it shows 2500.
                                        // initiated is an activity field, so the max comes from
                                        // the first progress report only.
                                        if (!initiated) {
                                            progressBar.setMax((int) totalBytes / 100);
                                            initiated = true;
                                        }
                                        progressBar.setProgress((int) (bytesDownloaded / 100));
                                    }
                                })
                                .startDownload(new DownloadListener() {
                                    @Override
                                    public void onDownloadComplete() {
                                        Log.e("path", "completed");
                                        // Unzipping starts straight from the finished download.
                                        downloaded = true;
                                        progressBar.setVisibility(View.GONE);
                                        new AsyncTaskUnzipper().execute();
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        Log.e("path", "error!");
                                        // downloaded stays false here, so the next tap starts the
                                        // download again.
                                        downloadMap.setClickable(true);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(Activity_downloadMaps.this, getString(R.string.internalError), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                } else
                    Toast.makeText(this, "برنامه دسترسی لازم را دارا نمی باشد", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CALLBACK:
                // Every denied entry shows a toast, but only the first result decides
                // permissionGranted; an empty result array leaves it unchanged.
                for (Integer i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "دسترسی لازم داده نشده", Toast.LENGTH_SHORT).show();
                    }
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                break;
        }
    }

    /**
     * Shows a waiting dialog on the UI thread, unpacks on a background thread, then back on the UI
     * thread marks the maps as extracted, updates the status text and closes the dialog.
     */
    private class AsyncTaskUnzipper extends AsyncTask<Void, Void, Void> {
        Module_dialogWaiting dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = utils.module_waitingDialog(getSupportFragmentManager());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Unpacks into the same folder name that onCreate checks, so a later launch sees the
            // maps as extracted.
            ZipUtil.unpack(new File(zipPath + downloadedFileName), new File(zipPath + extractedFileName));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With extracted set, the next tap on the row only shows the ready status.
            extracted = true;
            status.setText("حذف نقشه آفلاین");
            dialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so the dialog must also be dismissed
            // here.
            super.onCancelled();
            dialog.dismiss();
        }
    }

    /**
     * The search interface methods are left empty on this screen.
     */
    @Override
    public void removeFragment() {

    }

    @Override
    public void selectPlace(PLACE place) {

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false means no drawer item is shown as selected.
        return false;
    }

}
