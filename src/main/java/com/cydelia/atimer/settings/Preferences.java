/*
 * Settings screen built from the settings XML resource, where clicks on the import, backup,
 * export, share and sound entries open dialog activities. Import is started with its own request
 * code so that onActivityResult can put a refresh flag in this activity's result; the backup,
 * export and share dialogs use code 0, and their results leave that result unchanged. On Android M
 * and later, opening the import/export screen or clicking the phone-call box asks for a runtime
 * permission, and onRequestPermissionsResult undoes the user's action when that permission is
 * denied. The text-to-speech option is locked when the license check reports the free version.
 */
package com.cydelia.atimer.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;

import com.cydelia.atimer.License;
import com.cydelia.atimer.License.Result;
import com.cydelia.atimer.R;
import com.cydelia.atimer.utils.PermissionUtil;

public class Preferences extends PreferenceActivity {

    /**
     * Extra key put with value true into the result Intent after an import returns RESULT_OK.
     */
    public static final String INTENT_EXTRA_REFRESH = "refresh";
    /**
     * Request codes must differ so the callbacks can tell the import dialog and the two permission
     * requests apart; 3 also stays apart from the code 0 used by the export, backup and share
     * dialogs.
     */
    private static final int REQUEST_IMPORT = 3;
    private static final int REQUEST_PERMISSION_STORAGE = 2;
    private static final int REQUEST_PERMISSION_READ_PHONE_STATE = 1;
    /**
     * Kept as fields because the permission callback must reach them after onCreate has returned.
     */
    private CheckBoxPreference mPhoneCall;
    private PreferenceScreen mImportExport;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findPreference("import").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(Preferences.this, ImportDialog.class);
                        startActivityForResult(i, REQUEST_IMPORT);
                        // Returning false leaves the preference's default click handling in place.
                        return false;
                    }
                });
        findPreference("backup").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(Preferences.this, ExportDialog.class);
                        // The backup extra is the only thing that tells this launch of
                        // ExportDialog apart from the plain export below.
                        i.putExtra("backup", true);
                        startActivityForResult(i, 0);
                        return false;
                    }
                });
        findPreference("export").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(Preferences.this, ExportDialog.class);
                        startActivityForResult(i, 0);
                        return false;
                    }
                });
        Preference sharePreference = findPreference("share");
        sharePreference.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(Preferences.this, ShareDialog.class);
                        startActivityForResult(i, 0);
                        return false;
                    }
                });
        findPreference("sound").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        startActivity(new Intent(Preferences.this, ColorSoundDialog.class));
                        return true;
                    }});
        mImportExport = (PreferenceScreen) findPreference("importexport");
        mPhoneCall = (CheckBoxPreference) findPreference("phone_call");

        // Permission listeners are set only in the nested M branch, so devices below M never get a
        // runtime prompt from this screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // share preferences only available for sdk >= 14
            mImportExport.removePreference(sharePreference);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // request permissions only available since Android M
                mImportExport.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning false below lets the sub-screen open while the request runs;
                        // if storage is denied, onRequestPermissionsResult closes that screen's
                        // dialog again.
                        PermissionUtil.handlePermission(Preferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                REQUEST_PERMISSION_STORAGE);
                        return false;
                    }
                });

                mPhoneCall.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The checkbox toggles as usual first; a denial reported later in
                        // onRequestPermissionsResult unchecks it.
                        PermissionUtil.handlePermission(Preferences.this, Manifest.permission.READ_PHONE_STATE,
                                REQUEST_PERMISSION_READ_PHONE_STATE);
                        return false;
                    }
                });
            }
        }

        // Text-to-speech is only available in the paid version
        CheckBoxPreference ttsPreference = (CheckBoxPreference) findPreference("tts");
        License license = new License(this);
        // A free license gets the box forced off, disabled and captioned with a hint, so the tts
        // value is false whatever it was before.
        if (license.getLicense() == Result.FREE) {
            ttsPreference.setChecked(false);
            ttsPreference.setEnabled(false);
            ttsPreference.setSelectable(false);
            ttsPreference.setSummary(R.string.only_paid_version_hint);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_PHONE_STATE:
                // An empty grantResults leaves the checkbox as the user set it; only an explicit
                // denial of the first permission unchecks it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    mPhoneCall.setChecked(false);
                }
                break;
            case REQUEST_PERMISSION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Closes the import/export sub-screen opened by the same click, since its
                    // entries need storage access.
                    mImportExport.getDialog().dismiss();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful import sets a result; backups, exports, shares and cancelled imports
        // leave the result untouched.
        if (requestCode == REQUEST_IMPORT
                && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_EXTRA_REFRESH, true);
            setResult(Activity.RESULT_OK, intent);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
