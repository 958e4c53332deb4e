/*
 * Robolectric tests that start SignAppsInstallerActivity with a list of package file paths, then
 * check which install requests it starts, in what order, and how it finishes. Helpers register
 * fake archives and installed packages with the shadow package manager. They play the system
 * installer by handing results to the activity between a stop and a restart. The shared controller
 * always holds the current activity, so nextInstall, answer and the assert helpers need an earlier
 * start in the same test.
 */
package com.norrelio.mockingbird.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignAppsInstallerActivityTest {
    private static final String ACTION = "com.norrelio.mockingbird.action.INSTALL_PACKAGES";
    private static final String SELF = "com.norrelio.mockingbird.installer";
    /**
     * Launch intents are checked only for these two bits, so other flags may also be set.
     */
    private static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tests rely on the activity seeing what shadowOf(pm) registers here, because both use the
     * application's package manager.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * Set by start and replaced by recreateAndInstall, so each controller.get() sees the newest
     * activity.
     */
    private ActivityController<SignAppsInstallerActivity> controller;

    /**
     * Makes one Signature per string, in argument order, so info("p", 2, "0c0d", "0a0b") has two
     * signatures.
     */
    private static PackageInfo info(String packageName, int versionCode, String... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[signatures.length];
        for (int i = 0; i < signatures.length; ++i) {
            info.signatures[i] = new Signature(signatures[i]);
        }
        return info;
    }

    /** A real file that the package parser reports as this package. */
    private String apk(String packageName, int versionCode, String... signatures) throws IOException {
        // The file is empty; only the shadow mapping from this path makes it parse as a package,
        // so a bare tmp.newFile, like invalid below, is not one.
        String path = tmp.newFile().getPath();
        shadowOf(pm).setPackageArchiveInfo(path, info(packageName, versionCode, signatures));
        return path;
    }

    /** Installs version 1, signed "0a0b", launchable when asked. */
    private void installed(String packageName, boolean launchable) {
        // Every installed package is at version 1 and signed "0a0b", so the apk arguments alone
        // decide whether a file is an update, the same version or a signature mismatch.
        shadowOf(pm).installPackage(info(packageName, 1, "0a0b"));
        if (launchable) {
            // The MAIN/LAUNCHER filter lets a launch intent resolve to this package.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    /** A file of version 2 of a package installed at version 1, both signed alike. */
    private String update(String packageName, boolean launchable) throws IOException {
        installed(packageName, launchable);
        return apk(packageName, 2, "0a0b");
    }

    private ShadowActivity start(Intent intent) {
        // setup runs create, start and resume, so the activity has already acted on the intent
        // when this returns.
        controller = Robolectric.buildActivity(SignAppsInstallerActivity.class, intent).setup();
        return shadowOf(controller.get());
    }

    private ShadowActivity start(String... paths) {
        // Sends the paths as a String array; another test sends a JSON array string under the same
        // key.
        return start(new Intent(ACTION).putExtra("packages", paths));
    }

    /** The newest started activity is the installer for this file, asked for a result or not. */
    private Intent nextInstall(String path, boolean returnResult) {
        ShadowActivity activity = shadowOf(controller.get());
        Intent intent = activity.getNextStartedActivity();
        assertNotNull("no install of " + path, intent);
        // Expects request code 100 when a result is asked for, and -1 when it is not.
        assertEquals(returnResult ? 100 : -1, activity.getNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.fromFile(new File(path)), intent.getData());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(returnResult, intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, !returnResult));
        return intent;
    }

    /** The installer in front of the activity answers, as on a device. */
    private void answer(Intent request, int resultCode, Intent data) {
        // Stops the activity as if the installer were in front, then restarts it so its resume
        // path runs after the result.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.restart().start().resume();
    }

    private void install(String path) {
        answer(nextInstall(path, true), Activity.RESULT_OK, null);
    }

    private void assertLaunched(ShadowActivity activity, String packageName) {
        Intent launch = activity.getNextStartedActivity();
        assertEquals(packageName, launch.getComponent().getPackageName());
        assertEquals(LAUNCH_FLAGS, launch.getFlags() & LAUNCH_FLAGS);
    }

    private void assertFinishedOk(ShadowActivity activity) {
        // Also asserts that no started activity is left unconsumed; a failed install still ends
        // with RESULT_OK.
        assertNull(activity.getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
    }

    @Test
    public void actionResolvesToTheActivity() {
        // Resolution goes through the merged manifest, so this checks the action's intent filter
        // and the app label.
        ActivityInfo info = pm.resolveActivity(new Intent(ACTION), PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(SignAppsInstallerActivity.class.getName(), info.name);
        assertEquals("Sign Apps Installer", info.applicationInfo.loadLabel(pm).toString());
    }

    @Test
    public void installsFilesInOrderEachAfterTheInstallersResult() throws IOException {
        String a = update("com.example.a", false);
        String b = update("com.example.b", false);
        // The paths come as one JSON array string, not a String array.
        ShadowActivity activity = start(new Intent(ACTION).putExtra("packages", "[\"" + a + "\",\"" + b + "\"]"));

        Intent first = nextInstall(a, true);
        assertEquals(SELF, first.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));
        assertTrue(first.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false));
        assertTrue(first.getBooleanExtra(Intent.EXTRA_ALLOW_REPLACE, false));
        // Only one request is outstanding; b is not asked for until the first answer comes.
        assertNull(activity.getNextStartedActivity());
        assertFalse(controller.get().isFinishing());

        answer(first, Activity.RESULT_OK, null);
        install(b);
        assertFinishedOk(activity);
    }

    @Test
    public void refusesByItsRulesUnlessAllowedAndDeletesOnlyWhenAsked() throws IOException {
        installed("com.example.same", false);
        installed("com.example.signed", false);
        installed("com.example.good", false);
        // These three files are refused by default: a package that is not installed, the same
        // version, and a different signature. The three allow extras below let each one through.
        String unknown = apk("com.example.new", 2, "0a0b");
        String same = apk("com.example.same", 1, "0a0b");
        String signed = apk("com.example.signed", 2, "0c0d");
        ShadowActivity activity = start(new Intent(ACTION).putExtra("packages", new String[] {unknown, same, signed})
                .putExtra("allowNewPackage", true).putExtra("allowDowngrade", true)
                .putExtra("allowSignatureNoMatch", true));
        install(unknown);
        install(same);
        install(signed);
        assertFinishedOk(activity);

        // A second run without allow extras; this file has no package mapping.
        String invalid = tmp.newFile().getPath();
        // Has the installed signature plus another, and the test expects it to be accepted.
        String good = apk("com.example.good", 2, "0c0d", "0a0b");
        activity = start(new Intent(ACTION).putExtra("deleteAfterInstall", true)
                .putExtra("packages", new String[] {invalid, unknown, same, signed, good}));
        // With deleteAfterInstall, refused files must be gone before good's request, and good
        // itself is deleted only after the installer answers.
        Intent request = nextInstall(good, true);
        for (String refused : new String[] {invalid, unknown, same, signed}) {
            assertFalse(refused, new File(refused).exists());
        }
        assertTrue(new File(good).exists());
        answer(request, Activity.RESULT_OK, null);
        assertFalse(new File(good).exists());
        assertFinishedOk(activity);
    }

    @Test
    public void launchesTheFirstPackageOnlyWhenItInstalled() throws IOException {
        String a = update("com.example.a", true);
        ShadowActivity activity = start(a);
        // A non-OK answer means no launch follows, yet the activity still finishes with RESULT_OK.
        answer(nextInstall(a, true), Activity.RESULT_FIRST_USER,
                new Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, -25));
        assertFinishedOk(activity);

        // The same file again, but this time the answer is OK, so a launch of the first package is
        // expected.
        activity = start(a);
        install(a);
        assertLaunched(activity, "com.example.a");
        assertFinishedOk(activity);
    }

    @Test
    public void installsItsOwnPackageLastWithoutWaiting() throws IOException {
        // Its own package is listed first but is expected last. It is requested without a result,
        // and the activity finishes without waiting.
        String self = apk(SELF, 121, "0a0b");
        String a = update("com.example.a", false);
        ShadowActivity activity = start(new Intent(ACTION).putExtra("packages", new String[] {self, a})
                .putExtra("allowSignatureNoMatch", true));
        install(a);
        nextInstall(self, false);
        assertFinishedOk(activity);
    }

    /** Recreated from its saved state while the installer runs, it gets the installer's answer. */
    private ShadowActivity recreateAndInstall(String path) {
        Intent request = nextInstall(path, true);
        Bundle saved = new Bundle();
        // State is saved before destroy. The new activity gets the same intent, is created from
        // the bundle and started, and receives the result before resume, as after recreation on a
        // device.
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(SignAppsInstallerActivity.class, controller.getIntent())
                .create(saved).start();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        return shadowOf(controller.get());
    }

    @Test
    public void goesOnAtTheNextFileWhenRecreatedWhileTheInstallerRuns() throws IOException {
        String a = update("com.example.a", true);
        String b = update("com.example.b", false);
        start(new Intent(ACTION).putExtra("packages", new String[] {a, b}).putExtra("deleteAfterInstall", true));
        // After the first recreation, a's file is deleted once the installer answers.
        recreateAndInstall(a);
        assertFalse(new File(a).exists());
        ShadowActivity activity = recreateAndInstall(b);
        // The launch of the first, launchable package comes only after the last file, and it
        // survives both recreations.
        assertLaunched(activity, "com.example.a");
        assertFinishedOk(activity);
    }

    @Test
    public void installsNothingFromPackagesThatAreNotAJsonArray() {
        // A string that is not a JSON array yields no install request and a normal finish.
        assertFinishedOk(start(new Intent(ACTION).putExtra("packages", "not a list")));
    }
}
