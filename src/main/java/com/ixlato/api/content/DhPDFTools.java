/*
 * Asks the user in an alert dialog whether to fetch a PDF and show it in a viewer app, or to hand
 * the url to whatever app handles a VIEW intent. The yes button leads to downloadAndOpen, which
 * shows an indeterminate progress dialog and has Ion write the body into the cache's pdf folder.
 * On completion it closes the dialog, then either shows a toast or starts a VIEW intent for a
 * content uri that the app's FileProvider makes for the file.
 */
package com.ixlato.api.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;

/**
 * Opens a PDF url: a dialog asks whether to download the document and show it with a PDF viewer
 * on the phone, or to open the url in the browser.
 */
public class DhPDFTools {

    public static void showPDFUrl(final Activity activity, final String pdfUrl) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pdf_show_online_dialog_title)
                .setMessage(R.string.pdf_show_online_dialog_question)
                .setPositiveButton(R.string.pdf_show_online_dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndOpen(activity, pdfUrl);
                    }
                })
                .setNegativeButton(R.string.pdf_show_online_dialog_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no button skips the download: ACTION_VIEW on the raw url lets the
                        // system choose a browser or another handler.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)));
                    }
                })
                .show();
    }

    private static void downloadAndOpen(final Activity activity, String pdfUrl) {
        final ProgressDialog progress = ProgressDialog.show(activity,
                activity.getString(R.string.pdf_show_local_progress_title),
                activity.getString(R.string.pdf_show_local_progress_content), true);
        // The cache dir's "pdf" folder, which the app's FileProvider shares (res/xml/content_pdf_paths.xml).
        File dir = new File(activity.getCacheDir(), "pdf");
        // The result of mkdirs is not checked; if the folder cannot be made, the write fails and
        // the user sees the toast.
        dir.mkdirs();
        // The file is named after the url's last path segment, so .../docs/guide.pdf becomes
        // pdf/guide.pdf and a later download with the same name uses the same path.
        File file = new File(dir, Uri.parse(pdfUrl).getLastPathSegment());
        Ion.with(activity, pdfUrl).write(file).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // The dialog is dismissed before the error check so that it closes on failure as
                // well as on success.
                progress.dismiss();
                if (e != null) {
                    Toast.makeText(activity, "The document could not be downloaded.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority is the package name plus .fileprovider, and the file must lie in a
                // folder that provider shares, which is why it was written under the cache's pdf
                // folder.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", result);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // Without this flag the viewer app could not read the content uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
    }
}
