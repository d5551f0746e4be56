/*
 * Gates backup export and import behind the external-storage write permission for
 * SettingsFragment. If the permission is already held, the fragment's exportBackup or importBackup
 * runs at once. Otherwise the fragment requests it with code 0 for export or 1 for import and
 * forwards the result to onRequestPermissionsResult here. A waiting import is kept in the static
 * pendingRequest, so a newer import request replaces an older one.
 */
package me.galnetra.android.freezer.settings;

import android.Manifest;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    /**
     * Both arrays hold the same single permission; this one goes with request code 0,
     * importPermissions with code 1.
     */
    private static final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] importPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set only while an import waits on the permission dialog; every code-1 result clears it,
     * whether granted or not.
     */
    private static GrantableRequest pendingRequest;

    static void exportWithPermission(SettingsFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            fragment.exportBackup();
        } else {
            fragment.requestPermissions(storagePermissions, 0);
        }
    }

    static void importWithPermission(SettingsFragment fragment, String path) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), importPermissions)) {
            fragment.importBackup(path);
        } else {
            // The path is stored first, because the permission result arrives later with no path
            // of its own.
            pendingRequest = new StoragePermissionCallback(fragment, path);
            fragment.requestPermissions(importPermissions, 1);
        }
    }

    /**
     * Resumes the export (request 0) or the pending import (request 1) once the permission is
     * granted; a refusal drops the pending import.
     */
    static void onRequestPermissionsResult(SettingsFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.exportBackup();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null) {
                    pendingRequest.grant();
                }
                pendingRequest = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly, so a waiting import does not keep a destroyed fragment alive;
     * grant and proceed do nothing once it has been collected.
     */
    private static final class StoragePermissionCallback implements GrantableRequest {

        private final WeakReference<SettingsFragment> fragmentRef;
        private final String importPath;

        private StoragePermissionCallback(SettingsFragment fragment, String importPath) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.importPath = importPath;
        }

        @Override
        public void proceed() {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.requestPermissions(importPermissions, 1);
            }
        }

        @Override
        public void cancel() {

        }

        @Override
        public void grant() {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.importBackup(importPath);
            }
        }
    }
}
