/*
 * Shows the details of a memory or a news item, and lets the user edit a memory and send it back.
 * onCreate binds the views and wires the listeners, then branches on the "type" intent extra. For
 * "memory" it fetches the post by id, fills the views, then asks an edit-check endpoint whether to
 * show the edit button. For "news" it fills the views from intent extras without any request.
 * Title, description, the date from onDateSet and the image path from onActivityResult are held in
 * the form and fields until the submit listener uploads them as one multipart request.
 */
package com.cymetra.arbaeen.android.Activities;

import com.cymetra.arbaeen.android.Constants;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.cymetra.arbaeen.android.ImageFilePath;
import com.cymetra.arbaeen.android.LocaleHelper;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.MEMORY;
import com.cymetra.arbaeen.android.sampleClasses.POST;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import saman.zamani.persiandate.PersianDate;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Activity_newsAndMemories extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Request code handed to utils.askForPermissions when the storage permission is missing at the
     * moment the user taps add-photo.
     */
    static final int PERMISSION_CALLBACK_ADD_MEMORY = 100;
    /**
     * Request code for the image picker; onActivityResult acts only on results carrying this code.
     */
    private static final int SELECT_IMAGE = 12;
    /**
     * Filled from the fetch response in the "memory" branch; its id is sent to the edit check, and
     * its title and description pre-fill the edit form.
     */
    MEMORY memory;
    ImageView mImageviewPhoto;
    TextView mTextviewTitle, mTextviewDescription;
    ImageButton back, removeButton;
    Toolbar toolbar;
    TextView pageTitle;
    Activity activity;
    ScrollView postContainer;
    RelativeLayout edit_post_container;
    Button editButton, submitButton;
    SharedPreferences sp;
    PersianCalendar persianCalendar;
    RelativeLayout addDateContainer, addPhoto;
    ImageView imageView;
    /**
     * Path of the picked image, set in onActivityResult and reset to "" by the remove button;
     * submit attaches a "photo" file only when this is neither null nor empty.
     */
    String postImagePath;
    int permissionPhoneStorage;
    /**
     * Zero means no date was picked; submit copies it into the request only when it is non-zero.
     */
    long dateMillis = 0;
    DatePickerDialog datePickerDialog;
    AppCompatEditText postTitle, postDescription;
    boolean storagePermissionGranted = false;
    Utils utils;

    /**
     * Wraps the base context with Calligraphy so that the views inflated by this activity get its
     * font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved language, default "fa", each time the activity comes to the front;
        // any failure is only logged.
        try {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            utils = new Utils(this);
            utils.setLocal(preferences.getString("language", "fa"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Sets the "en" locale before the layout is inflated; onResume then applies the language
        // stored in preferences.
        LocaleHelper.setLocale(this, "en");
        utils = new Utils(this);

        setContentView(R.layout.activity_news_and_memories);

        //findViewById Elements
        editButton = (Button) findViewById(R.id.button_edit);
        postContainer = (ScrollView) findViewById(R.id.post_container);
        edit_post_container = (RelativeLayout) findViewById(R.id.edit_post_container);
        submitButton = (Button) findViewById(R.id.button_submit);
        addDateContainer = (RelativeLayout) findViewById(R.id.containerR_addDate);

        postTitle = (AppCompatEditText) findViewById(R.id.edittext_title);
        postDescription = (AppCompatEditText) findViewById(R.id.edittext_memoryDescription);

        addPhoto = (RelativeLayout) findViewById(R.id.containerL_addPhoto);
        imageView = (ImageView) findViewById(R.id.imageview_temp);
        removeButton = (ImageButton) findViewById(R.id.imagebutton_remove);

        activity = this;

        memory = new MEMORY();
        persianCalendar = new PersianCalendar();
        // The dialog is built once, starting on today's Persian date, and is shown again on each
        // tap of the date container; the chosen date arrives in onDateSet.
        datePickerDialog = DatePickerDialog.newInstance(this, persianCalendar.getPersianYear(), persianCalendar.getPersianMonth(), persianCalendar.getPersianDay());

        back = (ImageButton) findViewById(R.id.imageview_back);
        back.setOnClickListener(this);

        mImageviewPhoto = (ImageView) findViewById(R.id.imageview_Image);
        mTextviewTitle = (TextView) findViewById(R.id.textview_title);
        mTextviewDescription = (TextView) findViewById(R.id.textview_description);

        toolbar = (Toolbar) findViewById(R.id.navigation_action);
        toolbar.setTitle("");

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the preview and the path together, so the next submit sends no photo.
                imageView.setImageBitmap(null);
                postImagePath = "";
                removeButton.setVisibility(View.GONE);
            }
        });

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 the storage permission is checked at run time; if it is missing,
                // this tap only requests it and does not open the picker. Below API 23 the picker
                // opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionPhoneStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionPhoneStorage != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        utils.askForPermissions(permissions, activity, PERMISSION_CALLBACK_ADD_MEMORY);
                    } else {
                        storagePermissionGranted = true;
                        utils.startImagePicker(activity, SELECT_IMAGE);
                    }
                } else {
                    storagePermissionGranted = true;
                    utils.startImagePicker(activity, SELECT_IMAGE);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the read-only view for the edit form; the form fields were pre-filled only
                // if the edit check allowed editing.
                postContainer.setVisibility(View.GONE);
                edit_post_container.setVisibility(View.VISIBLE);
            }
        });

        addDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show(getFragmentManager(), getString(R.string.date));
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting dialog is shown before validation. The two request callbacks, a
                // refused form and a failure before the request is sent dismiss it.
                final Module_dialogWaiting progressDialog = utils.module_waitingDialog(getSupportFragmentManager());
                try {
                    // Only the description is required. An empty title or an unpicked date leaves
                    // that field of the POST unset.
                    if (Utils.hasValidContents(postDescription)) {
                        POST post_data = new POST();
                        // Sent as "t" to the same API_GET_POST endpoint that the fetch calls with
                        // t=4; the id is the same "post_id" extra.
                        post_data.t = 7;
                        post_data.id = (getIntent().getStringExtra("post_id"));
                        post_data.lang = sp.getString("language", "fa");
                        if (postTitle.getText() != null && !postTitle.getText().toString().isEmpty())
                            post_data.title = (postTitle.getText().toString());
                        if (postDescription.getText() != null && !postDescription.getText().toString().isEmpty())
                            post_data.text = (postDescription.getText().toString());
                        if (dateMillis != 0) {
                            post_data.date = dateMillis;
                        }
                        post_data.token = sp.getString("token", null);
                        ANRequest.MultiPartBuilder multiPartBuilder = AndroidNetworking.upload(Constants.API_GET_POST);
                        // Adds the fields of post_data as multipart form parameters; the optional
                        // photo follows as a file part.
                        multiPartBuilder.addMultipartParameter(post_data);
                        if (postImagePath != null && !postImagePath.isEmpty())
                            multiPartBuilder.addMultipartFile("photo", new File(postImagePath));
                        multiPartBuilder.setPriority(Priority.IMMEDIATE);
                        multiPartBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A missing status counts as 1 and shows the error toast. Status 0
                                // shows "updated" and closes the screen. Any other value shows
                                // nothing, but the dialog is still dismissed.
                                int status = response.optInt("status", 1);
                                if (status == 0) {
                                    Toast.makeText(getBaseContext(), getString(R.string.updated), Toast.LENGTH_LONG).show();
                                    finish();
                                } else if (status == 1) {
                                    Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                                }
                                // Any exception from dismiss, for example when the activity has
                                // already gone, is only logged so the callback finishes.
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(Activity_newsAndMemories.this, getString(R.string.fragment_myMemories_fillRequired), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        });

        setSupportActionBar(toolbar);
        pageTitle = (TextView) findViewById(R.id.textview_pageTitle);
        pageTitle.setText(getString(R.string.app_name));

        // The "type" extra selects the mode. Without it the views keep their layout defaults, and
        // the page title stays app_name.
        if (getIntent().hasExtra("type")) {
            if (getIntent().getExtras().getString("type").equals("memory")) {
                final JsonObject object = new JsonObject();
                // The body carries phone and token, which fall back to the string "null" when not
                // stored, plus the post id and language.
                object.addProperty("phone", sp.getString("phone", "null"));
                object.addProperty("token", sp.getString("token", "null"));
                object.addProperty("id", getIntent().getStringExtra("post_id"));
                object.addProperty("lang", sp.getString("language", "fa"));
                pageTitle.setText(getString(R.string.momentDetails));
                // This dialog stays up across both chained requests: the fetch's onError or either
                // callback of the edit check dismisses it.
                final Module_dialogWaiting progressDialog = utils.module_waitingDialog(getSupportFragmentManager());
                AndroidNetworking.post(Constants.API_GET_POST)
                        .addQueryParameter("t", "4")
                        .addBodyParameter(object)
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("response", response.toString());
                                try {
                                    // Reads only the first element of the "message" array. A
                                    // missing key throws JSONException, which is logged, and the
                                    // fields after it stay unset.
                                    JSONObject jsonObject = response.getJSONArray("message").getJSONObject(0);
                                    memory.setName(jsonObject.getString("creator_name"));
                                    memory.setAvatar(jsonObject.getString("creator_photo"));
                                    memory.setLatLong(jsonObject.getString("latlong"));
                                    memory.setTitle(jsonObject.getString("title"));
                                    memory.setDescription(jsonObject.getString("text"));
                                    // getString returns a JSON null as the text "null", so such a
                                    // date is skipped and the memory's date is left as it was.
                                    if (!jsonObject.getString("date").equals("null")) {
                                        memory.setDate(jsonObject.getString("date"));
                                    }
                                    memory.setPhoto(jsonObject.getString("photo"));
                                    memory.setId(jsonObject.getString("_id"));
                                    // The photo value is an id, passed with token and phone as
                                    // query parameters to the photo endpoint; "null" or empty
                                    // means there is no photo to load.
                                    if (!memory.getPhoto().equals("null") && !memory.getPhoto().equals("")) {
                                        mImageviewPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                                        Glide.with(Activity_newsAndMemories.this).
                                                load(Constants.API_GET_PHOTO
                                                        .concat("?")
                                                        .concat(utils.addGetParam("token", sp.getString("token", "null")))
                                                        .concat("&")
                                                        .concat(utils.addGetParam("phone", sp.getString("phone", "null")))
                                                        .concat("&")
                                                        .concat(utils.addGetParam("id", memory.getPhoto())))
                                                .into(mImageviewPhoto);
                                    }
                                    mTextviewTitle.setText(memory.getTitle());
                                    mTextviewDescription.setText(memory.getDescription());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The edit check runs even if parsing failed, sending the token
                                // and whatever id the memory holds.
                                POST post = new POST();
                                post.token = sp.getString("token", null);
                                post.id = memory.getId();
                                AndroidNetworking.post(Constants.API_IS_EDITABLE)
                                        .addBodyParameter(post)
                                        .setPriority(Priority.IMMEDIATE)
                                        .build()
                                        .getAsJSONObject(new JSONObjectRequestListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Only a boolean true "message" reveals the edit
                                                    // button and copies the memory's title and
                                                    // description into the form; otherwise editing stays
                                                    // hidden.
                                                    if (response.optBoolean("message", false)) {
                                                        editButton.setVisibility(View.VISIBLE);
                                                        postTitle.setText(memory.getTitle());
                                                        postDescription.setText(memory.getDescription());
                                                    }
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(ANError anError) {
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.e("response", anError.toString());
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } else if (getIntent().getExtras().getString("type").equals("news")) {
                // All content comes from intent extras. The "photo" extra must be present, because
                // its value is compared directly with "null" and "".
                pageTitle.setText(getString(R.string.newsDetails));
                mImageviewPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                if (!getIntent().getExtras().getString("photo").equals("null") &&
                        !getIntent().getExtras().getString("photo").equals("")) {
                    Glide.with(this).load(Constants.API_GET_PHOTO
                            .concat("?")
                            .concat(utils.addGetParam("token", sp.getString("token", "null")))
                            .concat("&")
                            .concat(utils.addGetParam("phone", sp.getString("phone", "null")))
                            .concat("&")
                            .concat(utils.addGetParam("id", getIntent().getExtras().getString("photo")))).into(mImageviewPhoto);
                }
                mTextviewDescription.setText(getIntent().getExtras().getString("description"));
                mTextviewTitle.setText(getIntent().getExtras().getString("title"));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this activity as its click listener, so any
        // other id is ignored.
        if (view.getId() == R.id.imageview_back) {
            finish();
        }
    }

    /**
     * The picked date is only stored in dateMillis; nothing on screen changes, and submit reads
     * the value later.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        PersianDate persianDate = new PersianDate();
        // Converts the Persian date chosen in the picker to Gregorian year, month and day.
        // The picker's month counts from 0; toGregorian takes and gives 1-based months and days.
        int[] date = persianDate.toGregorian(year, monthOfYear + 1, dayOfMonth);
        // Fixes the time at 01:01 in the default zone. The result is non-zero, so submit then
        // sends it.
        dateMillis = new DateTime(date[0], date[1], date[2], 1, 1).getMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful picker result that carries data; a cancel leaves the earlier
        // image and path in place.
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // The file path is resolved for the upload, while the preview bitmap is decoded from
            // the Uri. If decoding throws, the path is already set, so the photo is still uploaded
            // without a preview.
            postImagePath = ImageFilePath.getPath(activity, data.getData());
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                imageView.setImageBitmap(bitmap);
                removeButton.setVisibility(View.VISIBLE);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
