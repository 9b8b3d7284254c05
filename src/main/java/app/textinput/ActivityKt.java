/*
 * Small helpers for an Activity: reading string extras without null, finishing with a result code
 * and optional extras, opening a stored file in another app through a FileProvider content URI,
 * checking orientation, and launching the system document picker. Each method is static, acts only
 * on the activity passed in and keeps no state.
 */
package app.textinput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider;

import java.io.File;

public final class ActivityKt {
    public static final String getIntentStringExtra(Activity activity, String key) {
        String stringExtra = activity.getIntent().getStringExtra(key);
        // An absent extra becomes an empty string, so callers never see null.
        return stringExtra == null ? "" : stringExtra;
    }

    public static final void finishWithResult(Activity activity, int result) {
        activity.setResult(result);
        activity.finish();
    }

    public static final void finishWithPayload(Activity activity, int result, Bundle payload) {
        // The payload's entries are put into a fresh result Intent before the activity finishes.
        activity.setResult(result, new Intent().putExtras(payload));
        activity.finish();
    }

    public static final void openFileFromUri(Activity activity, Uri uri) {
        File asFile = new File(uri.getPath());
        Context applicationContext = activity.getApplicationContext();
        // The authority is the package name plus the provider's suffix; FileProvider.getUriForFile
        // throws IllegalArgumentException when no matching provider path covers the file.
        Uri uriForFile = FileProvider.getUriForFile(activity, applicationContext.getPackageName() + BeaconFileProvider.Companion.getAuthoritySuffix(), asFile);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uriForFile.toString()));
        Intent intent = new Intent("android.intent.action.VIEW");
        // New task and clear top; grant read access to the shared URI.
        intent.setFlags(335544320);
        intent.addFlags(1);
        // A null or empty MIME type, for example from an unknown extension, falls back to any
        // type.
        Intent data = intent.setDataAndType(uriForFile, !(mimeType == null || mimeType.length() <= 0) ? mimeType : "*/*");
        activity.startActivity(Intent.createChooser(data, "Select an application to open the file"));
    }

    public static final boolean isInLandscape(Activity activity) {
        Resources resources = activity.getResources();
        return resources.getConfiguration().orientation == 2;
    }

    public static final void openFileSelector(Activity activity) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        // The chosen document comes back through onActivityResult under request code 1009, so the
        // code checked there must match.
        activity.startActivityForResult(intent, 1009);
    }
}
