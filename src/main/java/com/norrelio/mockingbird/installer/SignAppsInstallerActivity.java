/*
 * Installs a list of package archive files one at a time through the system installer, driven from
 * onResume. Each pass of installNext checks the next archive against the installed package's
 * presence, version code and signatures under three allow flags, then starts one install and
 * returns. When the result arrives, onActivityResult records it, and the next onResume continues
 * from mNextInstallIndex. An archive of this app's own package is held back until the end: the
 * first list entry is launched if it installed, then the held-back archive is installed without
 * waiting for a result. Progress fields go through the instance-state bundle, so a recreated
 * activity resumes where it stopped.
 */
package com.norrelio.mockingbird.installer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;

public class SignAppsInstallerActivity extends Activity {
    private static final boolean DEBUG = false;
    private static final String TAG = "SignAppsInstallerActivity";
    private static final String ACTION_INSTALL_PACKAGES = "com.norrelio.mockingbird.action.INSTALL_PACKAGES";
    private static final int REQUEST_INSTALL_PACKAGE = 100;

    /**
     * Archive file paths taken from the "packages" extra; initialize always leaves a non-null
     * array, empty when the extra is missing or unreadable.
     */
    private String []mPackages;
    private boolean mDeleteAfterInstall;

    private String mLaunchPackageName;

    /**
     * Index of the next entry to examine; it is advanced before the entry is checked, so skipped
     * or failing entries are never retried.
     */
    private int mNextInstallIndex;

    private boolean mAllowNewPackage;
    private boolean mAllowDowngrade;
    private boolean mAllowSignatureNoMatch;

    /**
     * Describes the install most recently started with installPackage; onActivityResult reads it
     * to decide on launching and to delete the file.
     */
    private int mLastInstallIndex;
    private String mLastInstallPackageName;
    private String mLastInstallPackageFilePath;

    /**
     * Holds this app's own archive, deferred by installNext until every other entry is done; -1
     * and null mean none is pending.
     */
    private int mPostInstallIndex;
    private String mPostInstallPackageName;
    private String mPostInstallPackageFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(getIntent(), savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again after each installer result, since onResume follows
        // onActivityResult; this repeated call is what advances the list.
        installNext();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent resultIntent) {
        // Only RESULT_FIRST_USER carries an installer error code; RESULT_CANCELED and any other
        // code leave result at -1.
        if (requestCode == REQUEST_INSTALL_PACKAGE) {
            boolean success = false;
            int result = -1;
            switch (resultCode) {
            case RESULT_OK:
                success = true;
                break;
            case RESULT_CANCELED:
                break;
            case RESULT_FIRST_USER:
                result = resultIntent.getIntExtra(Intent.EXTRA_INSTALL_RESULT, -1);
                break;
            }
            if (success) {
                // Only list index 0 counts, so if the first entry was skipped or failed, no
                // package is launched at the end.
                if (mLastInstallIndex == 0) { // launch first package
                    mLaunchPackageName = mLastInstallPackageName;
                }
            } else {
                Log.e(TAG, "failed to install '" + mLastInstallPackageName + "', result = " + result);
            }
            // The archive is deleted whether or not the install succeeded, if deleteAfterInstall
            // was requested.
            deleteAfterInstall(mLastInstallPackageFilePath);
        }
    }

    private void initialize(Intent intent, Bundle savedInstanceState) {
        Bundle extras = intent.getExtras();
        // "packages" may be a String[] or a JSON array string: ["/sdcard/a.apk","/sdcard/b.apk"]
        // yields two paths. Any other type leaves the list empty, so the first resume just
        // finishes.
        Object packagesObject = extras != null ? extras.get("packages") : null;
        mPackages = new String[0];
        if (packagesObject instanceof String[]) {
            mPackages = (String[]) packagesObject;
        } else if (packagesObject instanceof String) {
            try {
                JSONArray jsonArray = new JSONArray((String) packagesObject);
                ArrayList<String> arrayList = new ArrayList<String>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); ++i) {
                    arrayList.add(jsonArray.getString(i));
                }
                // Passing the zero-length array makes toArray allocate one of the right size.
                mPackages = arrayList.toArray(mPackages);
            } catch (Exception e) {
                Log.e(TAG, "cannot parse 'pacakages'", e);
            }
        }
        mDeleteAfterInstall = intent.getBooleanExtra("deleteAfterInstall", false);
        mAllowNewPackage = intent.getBooleanExtra("allowNewPackage", false);
        mAllowDowngrade = intent.getBooleanExtra("allowDowngrade", false);
        mAllowSignatureNoMatch = intent.getBooleanExtra("allowSignatureNoMatch", false);

        // With no saved state, the empty bundle supplies the defaults: start at index 0, with no
        // last or deferred install (-1 and null).
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        mNextInstallIndex = savedInstanceState.getInt("nextInstallIndex", 0);

        mLastInstallIndex = savedInstanceState.getInt("lastInstallIndex", -1);
        mLastInstallPackageName = savedInstanceState.getString("lastInstallPackageName");
        mLastInstallPackageFilePath = savedInstanceState.getString("lastInstallPackageFilePath");

        mPostInstallIndex = savedInstanceState.getInt("postInstallIndex", -1);
        mPostInstallPackageName = savedInstanceState.getString("postInstallPackageName");
        mPostInstallPackageFilePath = savedInstanceState.getString("postInstallPackageFilePath");

        mLaunchPackageName = savedInstanceState.getString("launchPackageName");
    }
    private void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("nextInstallIndex", mNextInstallIndex);
        savedInstanceState.putInt("lastInstallIndex", mLastInstallIndex);
        savedInstanceState.putString("lastInstallPackageName", mLastInstallPackageName);
        savedInstanceState.putString("lastInstallPackageFilePath", mLastInstallPackageFilePath);
        savedInstanceState.putInt("postInstallIndex", mPostInstallIndex);
        savedInstanceState.putString("postInstallPackageName", mPostInstallPackageName);
        savedInstanceState.putString("postInstallPackageFilePath", mPostInstallPackageFilePath);
        savedInstanceState.putString("launchPackageName", mLaunchPackageName);
    }
    private void installNext() {
        PackageManager pm = getPackageManager();
        // Each pass either skips the entry and continues, or starts exactly one install and
        // returns to await its result.
        while (mPackages != null && mNextInstallIndex < mPackages.length) {
            int index = mNextInstallIndex++;
            String packageFilePath = mPackages[index];
            try {
                PackageInfo new_info = pm.getPackageArchiveInfo(packageFilePath,
                        PackageManager.GET_SIGNATURES);
                if (new_info == null) {
                    Log.e(TAG, "invalid package file '" + packageFilePath + "'");
                    deleteAfterInstall(packageFilePath);
                    continue;
                }
                String packageName = new_info.packageName;
                PackageInfo old_info = getPackageInfoSafe(packageName, PackageManager.GET_SIGNATURES);
                if (!mAllowNewPackage && old_info == null) {
                    Log.e(TAG, "package '" + packageName + "' was not installed");
                    deleteAfterInstall(packageFilePath);
                    continue;
                }
                // Equal version codes are rejected as well: installed 120 and archive 120 means
                // skipped.
                if (!mAllowDowngrade && old_info != null && old_info.versionCode >= new_info.versionCode) {
                    Log.e(TAG, "package '" + packageName + "' is not allowed to downgrade");
                    deleteAfterInstall(packageFilePath);
                    continue;
                }
                // Checked only for updates; the test passes if the old and new signature sets
                // share any signature.
                if (!mAllowSignatureNoMatch && old_info != null && !checkSignatures(old_info.signatures, new_info.signatures)) {
                    Log.e(TAG, "package '" + packageName + "' has no match of signature");
                    deleteAfterInstall(packageFilePath);
                    continue;
                }
                // Installing the running app's own package would replace it mid-sequence, so it is
                // recorded and installed after everything else.
                if (packageName.equals(getPackageName())) {
                    mPostInstallIndex = index;
                    mPostInstallPackageFilePath = packageFilePath;
                    mPostInstallPackageName = packageName;
                    continue; // self will install at last
                }
                installPackage(index, packageFilePath, packageName, true);
                return;
            } catch (Exception e) {
                Log.e(TAG, "cannot install '" + packageFilePath + "'", e);
                deleteAfterInstall(packageFilePath);
            }
        }

        // Reached once the list is exhausted: launch, then the deferred self-install, then finish,
        // in that order.
        if (mLaunchPackageName != null) {
            try {
                Intent intent = pm.getLaunchIntentForPackage(mLaunchPackageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "cannot launch for '" + mLaunchPackageName + "'");
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot launch for '" + mLaunchPackageName + "'", e);
            }
            // Cleared so a later installNext cannot launch it a second time.
            mLaunchPackageName = null;
        }
        if (mPostInstallPackageFilePath != null) {
            try {
                // returnResult is false here, so no result is delivered and this archive is never
                // passed to deleteAfterInstall.
                installPackage(mPostInstallIndex, mPostInstallPackageFilePath, mPostInstallPackageName, false);
            } catch (Exception e) {
                Log.e(TAG, "cannot post install '" + mPostInstallPackageName + "'", e);
            }
            mPostInstallIndex = -1;
            mPostInstallPackageFilePath = null;
            mPostInstallPackageName = null;
        }
        setResult(RESULT_OK);
        finish();
    }
    private void installPackage(int index, String packageFilePath, String packageName,
            boolean returnResult) {
        // EXTRA_ALLOW_REPLACE permits updating an installed package, and EXTRA_RETURN_RESULT asks
        // the installer to report back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE,
                Uri.fromFile(new File(packageFilePath)))
                .putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getPackageName())
                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                .putExtra(Intent.EXTRA_ALLOW_REPLACE, true)
                .putExtra(Intent.EXTRA_RETURN_RESULT, returnResult);
        if (returnResult) {
            startActivityForResult(intent, REQUEST_INSTALL_PACKAGE);
        } else {
            startActivity(intent);
        }
        // Recorded after the start, so for the result path these fields name the install whose
        // outcome onActivityResult will receive.
        mLastInstallIndex = index;
        mLastInstallPackageFilePath = packageFilePath;
        mLastInstallPackageName = packageName;
    }
    private void deleteAfterInstall(String packageFilePath) {
        // Does nothing unless the deleteAfterInstall extra was true; any failure to delete is
        // ignored.
        if (mDeleteAfterInstall) {
            try {
                new File(packageFilePath).delete();
            } catch (Exception e) {
            }
        }

    }
    /**
     * Returns null when the package is not installed, because getPackageInfo throws
     * NameNotFoundException; installNext treats null as a new package.
     */
    private PackageInfo getPackageInfoSafe(String packageName, int flags) {
        try {
            return getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * True when the arrays share at least one signature. For old {A} and new {B, A}, the set built
     * from the shorter array is {A}; scanning B, then A finds A, so the result is true. Empty
     * arrays give false, and a null array throws inside the try, which also ends in false.
     */
    private boolean checkSignatures(Signature[] sigs1, Signature[] sigs2) {
        try {
            if (sigs1.length > sigs2.length) {
                Signature[] tmp = sigs1;
                sigs1 = sigs2;
                sigs2 = tmp;
            }
            HashSet<Signature> set1 = new HashSet<>(Arrays.asList(sigs1));
            for (Signature sig : sigs2) {
                if (set1.contains(sig)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
