// Device side (stand-in): the documents app whose folder the person picks in the system's folder picker. A documents
// provider that the example and the tests register(); a document's id is its absolute path on this machine, and a
// folder's tree URI is content://device.documents/tree/<absolute path>.
package device;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class DocumentsFolderProvider extends DocumentsProvider {
    public static final String AUTHORITY = "device.documents";

    /** Registers the provider as the system holds a documents provider: exported, behind MANAGE_DOCUMENTS. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentsFolderProvider.class).create(info);
    }

    public static Uri treeUriFor(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The projection is ignored: the cursor always carries these columns, which the documents
        // contract asks for only when the projection is null.
        MatrixCursor roots = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        roots.addRow(new Object[]{"root", "/", "This machine", Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD});
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS});
        add(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        // Projection and sort order are ignored here, so children come with all five columns in
        // listFiles order.
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS});
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) for (File child : children) add(cursor, child);
        return cursor;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) throw new FileNotFoundException("exists: " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/");
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private static void add(MatrixCursor cursor, File file) {
        String name = file.getName();
        String mime = file.isDirectory() ? Document.MIME_TYPE_DIR
                : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.addRow(new Object[]{file.getAbsolutePath(), name, mime, file.length(), flags});
    }
}
