/*
 * Turns a list of URI strings into Attachment models for the files they point to. buildAttachments
 * runs three passes: it parses every string, keeps only content and file URIs, and resolves each
 * one through toAttachment to a DocumentFile. It then copies that file's uri, name, MIME type,
 * length and existence flag into an AttachmentSource. The stored application context is needed
 * only for content URIs, which are resolved through DocumentFile.fromSingleUri.
 */
package app.attachment2;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import document.AttachmentSource;

import app.model.Attachment;

import kotlin.jvm.internal.Intrinsics;


import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AttachmentLoader {

    public AttachmentLoader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context;
    }

    // Only content:// and file:// uris resolve to a file; anything else gives null.
    public final DocumentFile toAttachment(Uri $this$toAttachment) {
        String scheme = $this$toAttachment.getScheme();
        if (scheme == null) return null;
        int hashCode = scheme.hashCode();
        // The hash comparison is only a quick pre-check. The equals call that follows decides the
        // match, so another scheme with an equal hash still falls through to null.
        if (hashCode == 3143036) {
            if (scheme.equals("file")) {
                String path = $this$toAttachment.getPath();
                // A file URI with no path gives null rather than a File built from a null path.
                if (path != null) {
                    return DocumentFile.fromFile(new File(path));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else if (hashCode == 951530617 && scheme.equals("content")) {
            return DocumentFile.fromSingleUri(this.appContext, $this$toAttachment);
        } else {
            return null;
        }
    }

    public final List<Attachment> buildAttachments(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "uris");
        Iterable $this$map$iv = list;
        // The list is pre-sized to the input size. collectionSizeOrDefault returns the size for a
        // Collection and 10 for any other Iterable.
        Collection destination$iv$iv = new ArrayList(CollectionsKt.collectionSizeOrDefault($this$map$iv, 10));
        Iterator uriStringIterator = $this$map$iv.iterator();

        while(uriStringIterator.hasNext()) {
            Object item$iv$iv = uriStringIterator.next();
            String it = (String)item$iv$iv;
            Uri parsedUri = Uri.parse(it);
            destination$iv$iv.add(parsedUri);
        }

        Iterable $this$filter$iv = (List)destination$iv$iv;
        destination$iv$iv = (Collection)(new ArrayList());
        Iterator uriIterator = $this$filter$iv.iterator();

        while(uriIterator.hasNext()) {
            Object element$iv$iv = uriIterator.next();
            Uri it = (Uri)element$iv$iv;
            if ("content".equals(it.getScheme()) || "file".equals(it.getScheme())) {
                destination$iv$iv.add(element$iv$iv);
            }
        }

        Iterable $this$map$iv$iv = (List)destination$iv$iv;
        Collection destination$iv$iv$iv = new ArrayList(CollectionsKt.collectionSizeOrDefault($this$map$iv$iv, 10));
        Iterator filteredIterator = $this$map$iv$iv.iterator();

        while(filteredIterator.hasNext()) {
            Object item$iv$iv$iv = filteredIterator.next();
            Uri it = (Uri)item$iv$iv$iv;
            String uriString = it.toString();
            Intrinsics.checkNotNullExpressionValue(uriString, "it.toString()");
            Intrinsics.checkNotNullExpressionValue(it, "it");
            DocumentFile resolved = this.toAttachment(it);
            // The scheme filter above makes a null result unexpected. If one still occurs, it
            // raises an exception instead of being skipped.
            Intrinsics.checkNotNull(resolved);
            DocumentFile documentFile = resolved;
            // String.valueOf turns a missing name or type into the text "null", so
            // AttachmentSource never receives a null for these two fields.
            destination$iv$iv$iv.add(new Attachment(uriString, new AttachmentSource(documentFile.getUri(), String.valueOf(documentFile.getName()), String.valueOf(documentFile.getType()), documentFile.length(), documentFile.exists())));
        }

        return (List)destination$iv$iv$iv;
    }

    /**
     * The context handed in at construction. It is used for resolving content URIs.
     */
    public final Context appContext;
}
