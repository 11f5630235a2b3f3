/*
 * Previews a photo full screen and lets the user replace it with one from the gallery or the
 * camera. The photo comes from the intent on first launch and from saved state afterwards;
 * ensureUi draws it with AQuery and a fade-in when remote, or with Picasso when local. A
 * replacement is scaled down into a temporary file and sent by uploadImage: success deletes the
 * file, posts PhotoUploadedEvent and closes the screen, while failure sets is_new and redraws so
 * Save can retry the same file.
 */
package si.pelmetra.diet2go.screen.profile;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PhotoUploadedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.Photo;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.image.ImageUtils;

public class PhotoPreviewActivity extends FragmentActivity {
    /**
     * Menu item ids; they are separate from the request codes below even where the numbers
     * coincide.
     */
    private static final int CONTEXTUAL_MENU_GALLERY = 1;
    private static final int CONTEXTUAL_MENU_SAVE = 3;
    private static final int CONTEXTUAL_MENU_TAKE_PIC = 2;
    private static final int SELECT_PICTURE = 1;
    /**
     * Extra and saved-state keys: the public ones are meant for the starting intent, while
     * TAG_IS_NEW is only read back from saved state.
     */
    public static final String TAG_IMAGE_OBJ = "dp:imageObj";
    private static final String TAG_IS_NEW = "dp:isNew";
    public static final String TAG_IS_READONLY = "dp:readOnly";
    private static final int TAKE_PICTURE = 2;
    private AQuery aq;
    /**
     * Where the camera is told to write its picture; set just before capture starts and read when
     * its result arrives.
     */
    private String imagePath;
    /**
     * True while an image that has not been uploaded waits in the temporary path; it decides
     * whether Save is offered.
     */
    private boolean is_new;
    private boolean is_uploading;
    private boolean readOnly;
    private Photo photo;

    public PhotoPreviewActivity() {
        this.is_new = false;
        this.is_uploading = false;
        this.readOnly = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview_activity);
        // On first launch is_new stays false, so Save is hidden until an upload fails.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            this.photo = (Photo) bundle.getParcelable(TAG_IMAGE_OBJ);
            this.readOnly = bundle.getBoolean(TAG_IS_READONLY);
        } else {
            this.photo = (Photo) savedInstanceState.getParcelable(TAG_IMAGE_OBJ);
            this.is_new = savedInstanceState.getBoolean(TAG_IS_NEW);
            this.readOnly = savedInstanceState.getBoolean(TAG_IS_READONLY);
        }
        // Without a photo there is nothing to show, so the activity closes before the action bar
        // and AQuery are set up.
        if (this.photo == null) {
            finish();
            return;
        }
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            // Read-only mode hides the action bar, which carries the Gallery and Save items.
            if (this.readOnly) {
                ab.hide();
            }
        }
        this.aq = new AQuery(this);
        ensureUi();
    }

    /**
     * Called from onCreate and again after a failed upload; invalidating the options menu at the
     * end makes onCreateOptionsMenu rebuild Save to match is_new.
     */
    public void ensureUi() {
        this.aq.id(R.id.panel_loader).visible();
        if (this.photo.isRemoteResource()) {
            // The screen size in pixels is passed to getUrl so the requested image fits the
            // display.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            this.aq.id(R.id.iv_photo).image(this.photo.getUrl(w, h), true, true, 0, 0, new BitmapAjaxCallback() {
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    PhotoPreviewActivity.this.aq.id(R.id.panel_loader).gone();
                    // The bitmap is set while the view is invisible and then faded in over 500 ms;
                    // fillAfter keeps full opacity after the animation ends.
                    iv.setVisibility(View.INVISIBLE);
                    iv.setImageBitmap(bm);
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(500);
                    fadeIn.setFillAfter(true);
                    iv.setAnimation(fadeIn);
                }
            });
        } else {
            // The loader stays up only for the remote download, so it is hidden at once for local
            // images.
            this.aq.id(R.id.panel_loader).gone();
            // a user without a photo has an empty path, which Picasso only takes as null
            Picasso.with(this).load(TextUtils.isEmpty(this.photo.getPath()) ? null : this.photo.getPath()).into(this.aq.id(R.id.iv_photo).getImageView());
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * onCreate reads these same keys back after recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TAG_IMAGE_OBJ, this.photo);
        outState.putBoolean(TAG_IS_NEW, this.is_new);
        outState.putBoolean(TAG_IS_READONLY, this.readOnly);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // keep portrait while an upload is running
        if (this.is_uploading) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, CONTEXTUAL_MENU_GALLERY, 1, "Gallery").setIcon(android.R.drawable.ic_menu_gallery).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (this.is_new) {
            menu.add(Menu.NONE, CONTEXTUAL_MENU_SAVE, 3, "Save").setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Gallery opens a chooser whose result returns as SELECT_PICTURE; the camera case writes to a
     * fixed file in external storage and remembers its path; Save retries the upload of the
     * temporary image. Each handled case still falls through to the superclass, whose result is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXTUAL_MENU_GALLERY:
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Photo"), SELECT_PICTURE);
                break;
            case CONTEXTUAL_MENU_TAKE_PIC:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File tmpFile = new File(Environment.getExternalStorageDirectory(), "tmpPic.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
                this.imagePath = tmpFile.getAbsolutePath();
                startActivityForResult(intent, TAKE_PICTURE);
                break;
            case CONTEXTUAL_MENU_SAVE:
                File imageFile = new File(ImageUtils.getTemporaryImagePath(this));
                // With no temporary image there is nothing to retry, so it returns true without
                // calling the superclass.
                if (!imageFile.exists()) {
                    return handled;
                }
                uploadImage(imageFile);
                break;
            default:
                break;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is decoded downsampled, written as JPEG at quality 85 into the temporary
        // path and uploaded; any exception on the way shows an error toast instead.
        if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
            try {
                Uri selectedImage = data.getData();
                Bitmap yourSelectedImage = decodeUri(selectedImage);
                String resizedImagePath = ImageUtils.getTemporaryImagePath(this);
                File resizedFile = new File(resizedImagePath);
                OutputStream outStream = new FileOutputStream(resizedFile);
                try {
                    yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
                    outStream.flush();
                } finally {
                    // Closed in finally so the stream is released even if compress or flush
                    // throws.
                    outStream.close();
                }
                Toast.makeText(this, "Uploading, please wait", Toast.LENGTH_LONG).show();
                uploadImage(new File(resizedImagePath));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Sorry something went wrong. #332", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (resultCode == RESULT_OK && requestCode == TAKE_PICTURE) {
            try {
                String resizedImagePath = ImageUtils.getTemporaryImagePath(this);
                // The camera file is resampled into the temporary path, then the original is
                // deleted so only the resized copy remains for upload.
                ImageUtils.resampleImageAndSaveToNewLocation(this.imagePath, resizedImagePath, 1200);
                File originFile = new File(this.imagePath);
                File resizedFile = new File(resizedImagePath);
                originFile.delete();
                uploadImage(resizedFile);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the file as the avatar field of a profile sync, with the stored access token and a
     * progress dialog handed to ApiClient.
     */
    private void uploadImage(final File file) {
        LocalStorage ls = LocalStorage.getInstance(this);
        Dialog progress = IgnitedDialogs.newProgressDialog(PhotoPreviewActivity.this);
        Map<String, Object> params = new HashMap<>();
        params.put("avatar", file);
        // Set before the request starts so a configuration change during it locks portrait; the
        // callback clears it on both outcomes.
        this.is_uploading = true;
        final PhotoPreviewActivity activity = this;
         new ApiClient(this, progress).syncProfile(params, ls.getAccesToken(), new AjaxCallback<Empty>() {
            public void callback(String url, Empty obj, AjaxStatus status) {
                // On failure the file is kept, and setting is_new then calling ensureUi brings up
                // Save so the same file can be sent again.
                if (obj == null || obj.hasError()) {
                    Toast.makeText(activity, R.string.ign_network_failue, Toast.LENGTH_LONG).show();
                    PhotoPreviewActivity.this.is_new = true;
                    PhotoPreviewActivity.this.ensureUi();
                } else {
                    // On success the temporary file is removed and listeners learn of the new
                    // photo before this screen closes.
                    file.delete();
                    BusProvider.getInstance().post(new PhotoUploadedEvent());
                    activity.finish();
                }
                PhotoPreviewActivity.this.is_uploading = false;
            }
        });
    }

    // decodes the image downsampled by powers of two while both sides stay at least 800px
    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the image size, so no pixels are loaded; the stream is then
        // reopened for the real decode.
        o.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // A 3000x2000 image halves once to 1500x1000 with scale 2, then 750 is below 800, so
            // it decodes with inSampleSize 2 at about 1500x1000; any image under 1600 on a side
            // decodes at scale 1.
            if (width_tmp / 2 < 800 || height_tmp / 2 < 800) {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                in = getContentResolver().openInputStream(selectedImage);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
                in.close();
                return bitmap;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
    }

    public void onStart() {
        super.onStart();
        // Analytics sessions and tracking start here and end in onStop, matching the activity's
        // visible lifetime.
        AnalyticsStorage.onStartSession(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {
        super.onStop();
        AnalyticsStorage.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
