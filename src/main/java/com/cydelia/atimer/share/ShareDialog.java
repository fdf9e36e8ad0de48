package com.cydelia.atimer.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.utils.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareDialog extends Activity {
    public static final String INTENT_EXTRA_WORKOUT = "workout";
    private static final String INTENT_ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Activity request codes and permission request codes are separate number spaces, so values 0
     * and 1 may repeat between them.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CROP = 2;
    private static final int PERMISSION_REQUEST_STORAGE_PHOTO = 0;
    private static final int PERMISSION_REQUEST_STORAGE_SHARE = 1;

    private static final String TEMP_FILE_IMAGE = "image";
    private static final String TEMP_FILE_CROPPED = "cropped";

    private EditText mTitleView;
    private LinearLayout mSetsView;
    private ImageView mCameraView;
    private View mRemoveCameraView;

    private int mCameraHeight, mCameraWidth, mCameraNoImageSize;
    private boolean mUseImage = false;
    private boolean mHasCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mCameraHeight = getResources().getDimensionPixelSize(R.dimen.share_image_height);
        mCameraWidth = getResources().getDimensionPixelSize(R.dimen.share_image_width);
        mCameraNoImageSize = getResources().getDimensionPixelSize(R.dimen.share_no_image_size);

        mSetsView = findViewById(R.id.sets);

        // The workout extra is required, because its name and sets are read in this method.
        final Workout workout = getIntent().getParcelableExtra(INTENT_EXTRA_WORKOUT);

        mCameraView = findViewById(R.id.camera);
        mRemoveCameraView = findViewById(R.id.remove_camera);
        mRemoveCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCamera();
            }
        });
        mHasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!mHasCamera) {
            hideCamera();
        }
        mCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PHOTO request code lets onRequestPermissionsResult open the picker after a
                // later grant.
                if (PermissionUtil.handlePermission(ShareDialog.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PERMISSION_REQUEST_STORAGE_PHOTO)) {
                    startDialog();
                }
            }
        });

        ((TextView) findViewById(R.id.name)).setText(workout.name);
        mTitleView = findViewById(R.id.text);

        findViewById(R.id.share_as_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAsText(workout);
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtil.handlePermission(ShareDialog.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PERMISSION_REQUEST_STORAGE_SHARE)) {
                    share();
                }
            }
        });

        for (Set set : workout.sets) {
            addSet(set);
        }
    }

    /**
     * Returns to the placeholder icon at its square size. From this state, share() hides the view
     * during capture.
     */
    private void clearCamera() {
        mCameraView.setImageResource(R.drawable.ic_camera_alt_white_24dp);
        mCameraView.getLayoutParams().height = mCameraNoImageSize;
        mCameraView.getLayoutParams().width = mCameraNoImageSize;
        mRemoveCameraView.setVisibility(View.GONE);
        mUseImage = false;
    }

    /**
     * Collapses the view to 1x1 pixel while invisible. unhideCamera restores the no-image size
     * only when the device has a camera, so devices without one keep it hidden.
     */
    private void hideCamera() {
        mCameraView.setVisibility(View.INVISIBLE);
        mCameraView.getLayoutParams().width = 1;
        mCameraView.getLayoutParams().height = 1;
    }

    private void unhideCamera() {
        if (mHasCamera) {
            mCameraView.setVisibility(View.VISIBLE);
            mCameraView.getLayoutParams().width = mCameraNoImageSize;
            mCameraView.getLayoutParams().height = mCameraNoImageSize;
        }
    }

    private void share() {
        // Dropping focus keeps the title's cursor and selection out of the captured image.
        mTitleView.setFocusable(false);
        mTitleView.invalidate();
        mTitleView.setSelected(false);
        // Remembered so the remove button returns to its earlier state, which is visible only
        // while an image is set.
        final int removeCameraVisibility = mRemoveCameraView.getVisibility();
        mRemoveCameraView.setVisibility(View.INVISIBLE);
        if (!mUseImage) {
            hideCamera();
        }
        // Capturing is posted so the view changes above get a layout pass first. The snapshot then
        // shows no remove button and, when no image is chosen, a 1x1 invisible camera view.
        // Everything is restored after the capture.
        mTitleView.post(new Runnable() {
            @Override
            public void run() {
                View parent = findViewById(R.id.parent);
                Bitmap bitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                parent.draw(canvas);
                share(bitmap);
                mTitleView.setFocusable(true);
                mTitleView.setFocusableInTouchMode(true);
                mRemoveCameraView.setVisibility(removeCameraVisibility);
                if (!mUseImage) {
                    unhideCamera();
                }
            }
        });
    }

    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.share_camera_options);

        myAlertDialog.setPositiveButton(getString(R.string.gallery),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(pictureActionIntent, REQUEST_GALLERY);
                    }
                });

        myAlertDialog.setNegativeButton(getString(R.string.camera),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a folder for the picture, the camera has nowhere to write it.
                        File file = getTempFile(TEMP_FILE_IMAGE);
                        if (file == null) {
                            Toast.makeText(ShareDialog.this, R.string.share_error_camera, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent cameraActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraActionIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        cameraActionIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(file));
                        startActivityForResult(cameraActionIntent, REQUEST_CAMERA);
                    }
                });
        myAlertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick, leave the current image
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            // Crop and create picture
            File file = getTempFile(TEMP_FILE_IMAGE);
            // The camera writes to temp_image.jpg through EXTRA_OUTPUT, so a missing file means
            // nothing was saved.
            if (file == null || !file.exists()) {
                Toast.makeText(getBaseContext(), R.string.share_error_camera, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Without a crop handler, the raw camera file is decoded and shown directly.
            if (!doCrop(Uri.fromFile(file))) {
                Toast.makeText(this, R.string.share_error_cropping, Toast.LENGTH_LONG).show();
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                setBitmapToCameraView(bm);
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) {
            // Crop and create picture
            if (data != null) {
                Uri selectedImageUri = data.getData();
                if (!doCrop(selectedImageUri)) {
                    Toast.makeText(this, R.string.share_error_cropping, Toast.LENGTH_LONG).show();
                    try {
                        Bitmap selectedImage = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), selectedImageUri);
                        setBitmapToCameraView(selectedImage);
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.share_error_camera, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.share_error_camera,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CROP) {
            // Cropped picture
            Bitmap bm = BitmapFactory.decodeFile(getTempFile(TEMP_FILE_CROPPED).getAbsolutePath());
            setBitmapToCameraView(bm);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only a grant for the photo request reopens the picker dialog here. The share request is
        // not resumed by this callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == PERMISSION_REQUEST_STORAGE_PHOTO) {
            startDialog();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setBitmapToCameraView(Bitmap bm) {
        // A file that is missing or can't be decoded gives no bitmap.
        if (bm == null) {
            Toast.makeText(this, R.string.share_error_camera, Toast.LENGTH_LONG).show();
            return;
        }
        // Height is the base, so width scales by the same ratio. A 1200x900 bitmap with
        // mCameraHeight 300 becomes 400x300. Multiplying before dividing keeps integer precision,
        // and the result is truncated.
        if (bm.getHeight() != mCameraHeight) {
            // Use the height as base, so we keep the aspectRatio.
            bm = Bitmap.createScaledBitmap(bm,
                    (bm.getWidth() * mCameraHeight) / bm.getHeight(),
                    mCameraHeight,
                    true);
        }
        mCameraView.getLayoutParams().width = bm.getWidth();
        mCameraView.getLayoutParams().height = bm.getHeight();

        mRemoveCameraView.setVisibility(View.VISIBLE);
        mUseImage = true;
        mCameraView.setImageBitmap(bm);
    }

    /**
     * Starts the system crop activity at a 4:3 ratio with output size mCameraWidth x
     * mCameraHeight, writing to temp_cropped.jpg. The REQUEST_CROP result reads that file back.
     * Returns false without starting anything when no activity handles the crop action, and
     * callers then show the uncropped image.
     */
    private boolean doCrop(Uri uri) {
        Intent cropIntent = new Intent(INTENT_ACTION_CROP);
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 4);
        cropIntent.putExtra("aspectY", 3);
        cropIntent.putExtra("outputX", mCameraWidth);
        cropIntent.putExtra("outputY", mCameraHeight);
        cropIntent.putExtra("return-data", false);
        File file = getTempFile(TEMP_FILE_CROPPED);
        if (file == null) {
            return false;
        }
        cropIntent.putExtra("output", Uri.fromFile(file));

        // The same file is passed under both extra names. The crop result is read from this file,
        // not from returned data.
        cropIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(file));

        if (!isIntentAvailable(cropIntent)) {
            return false;
        }
        startActivityForResult(cropIntent, REQUEST_CROP);
        return true;
    }

    /**
     * Sets with db_id -1 are skipped, here and in the text share. An action's small icon of -1
     * means no icon. A secondary time of -1 means a single time; otherwise both times show as "a -
     * b".
     */
    private void addSet(Set set) {
        if (set.db_id == -1) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View setView = inflater.inflate(R.layout.share_dialog_set, mSetsView, false);
        ((TextView) setView.findViewById(R.id.name)).setText(set.name);
        ((TextView) setView.findViewById(R.id.rounds)).setText("x" + set.rounds);

        LinearLayout list = setView.findViewById(R.id.list);
        for (Action action : set.actions) {
            View actionView = inflater.inflate(R.layout.share_dialog_action, list, false);
            TextView name = actionView.findViewById(R.id.name);
            TextView time = actionView.findViewById(R.id.time);

            if (action.getSmallIcon() != -1) {
                time.setCompoundDrawablesWithIntrinsicBounds(action.getSmallIcon(), 0, 0, 0);
            }
            name.setText(action.name);
            time.setTextColor(action.color);
            String timeS = Workout.fixTime(action.time, false);
            if (action.timeSecondary != -1) {
                timeS += " - " + Workout.fixTime(action.timeSecondary, false);
            }
            time.setText(timeS);
            list.addView(actionView);
        }

        mSetsView.addView(setView);
        setView.invalidate();
        setView.requestLayout();
    }

    private void share(Bitmap bitmap) {
        String path = storeImage(bitmap);
        if (path == null) {
            return;
        }

        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
        File fileWithinMyDir = new File(path);

        Uri uri = FileProvider.getUriForFile(this, "com.cydelia.atimer.provider", fileWithinMyDir);
        targetShareIntent.setType("image/*");

        targetShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(targetShareIntent,
                this.getString(R.string.share_title)));
    }

    private void shareAsText(Workout workout) {
        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
        targetShareIntent.setType("text/plain");
        targetShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.share_default_message) + " - " + workout.getName());

        StringBuilder sb = new StringBuilder();
        // Counts only the sets that are shared, so numbering stays consecutive after skipped ones.
        int setNumber = 1;
        for (Set set : workout.getSets()) {
            if (set.db_id == -1) {
                continue;
            }
            sb.append(getString(R.string.set))
                    .append(' ')
                    .append(setNumber)
                    .append(": ")
                    .append(set.name)
                    .append('\n')
                    .append(set.rounds)
                    .append(' ')
                    .append(getString(R.string.rounds).toLowerCase())
                    .append('\n');
            for (Action action : set.actions) {
                sb.append(action.name)
                        .append(" - ")
                        .append(Workout.fixTime(action.time, false))
                        .append(
                                action.timeSecondary == -1 ?
                                        "" :
                                        " - " + Workout.fixTime(action.timeSecondary, false));
                // A short-name id of -1 means no suffix. Otherwise the resolved text is appended
                // in parentheses.
                String shortName = action.getShortName() == -1 ?
                        "" :
                        getString(action.getShortName());
                if (!TextUtils.isEmpty(shortName)) {
                    sb.append('(')
                            .append(shortName)
                            .append(')');
                }
                sb.append('\n');
            }
            // A blank line separates sets, and none follows the last set in workout.sets.
            if (set != workout.getSet(workout.sets.size() - 1)) {
                sb.append("\n");
            }
            setNumber++;
        }
        targetShareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(
                targetShareIntent,
                this.getString(R.string.share_title)));
    }

    private String storeImage(Bitmap image) {
        // This is the same file the camera writes to, so a shared snapshot replaces any earlier
        // capture there.
        File imageFile = getTempFile(TEMP_FILE_IMAGE);
        if (imageFile == null) {
            return null;
        }

        // Any failure while writing returns null, and share(Bitmap) then sends nothing.
        try {
            FileOutputStream out = new FileOutputStream(imageFile);

            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            return null;
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * Builds <external storage>/aHIITtimer/tmp/temp_<name>.jpg, for example temp_cropped.jpg, and
     * creates the directory when needed. Returns null only when the directory is missing and
     * cannot be created. A given name always maps to the same file, so each write replaces earlier
     * content.
     */
    private File getTempFile(String name) {
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/aHIITtimer/tmp/");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir.getPath(), "temp_" + name + ".jpg");
    }

    /**
     * True when at least one activity resolves the intent as a default match.
     */
    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
