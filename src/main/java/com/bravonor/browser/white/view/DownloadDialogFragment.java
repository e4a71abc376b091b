/*
 * Shows a confirmation dialog for a single download. Callers fill in the file name, folder and
 * size through chained setters, then call show. initViews looks up the layout's views and wires
 * the cancel and confirm buttons. initData copies the stored strings into those views, so it
 * depends on initViews having run first. On confirm the dialog closes and passes the URL and the
 * possibly edited file name to DownloadNotifier, always saving into the public Downloads
 * directory.
 */
package com.bravonor.browser.white.view;

import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravonor.browser.baseview.BaseDialogFragment;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.white.R;
import com.bravonor.browser.white.utils.DownloadNotifier;

public class DownloadDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private TextView fileNameView, folderView, sizeView;
    private EditText fileNameEdit;
    private String folder, size, fileName;
    private String downloadUrl, mimeType;
    private String contentDisposition;

    /**
     * Null values are skipped, so a field that was never set keeps whatever text the layout
     * defines.
     */
    private void setTextIfNotNull(String src, TextView textview) {
        if (null != src) textview.setText(src);
    }

    public DownloadDialogFragment setDownloadUrl(String url) {
        downloadUrl = url;
        // Besides storing the URL, this stops a tap outside the dialog from dismissing it.
        setCanceledOnTouchOutside(false);
        return this;
    }

    @Override
    public void initViews() {
        fileNameView = (TextView) findView(R.id.tv_filename_download_dialogfragment);
        folderView = (TextView) findView(R.id.tv_filefolder_download_dialogfragment);
        sizeView = (TextView) findView(R.id.tv_filesize_download_dialogfragment);
        fileNameEdit = (EditText) findView(R.id.et_filename_download_dialogfragment);

        findView(R.id.tv_cancel_download_dialogfragment).setOnClickListener(this);
        findView(R.id.tv_confirm_download_dialogfragment).setOnClickListener(this);
    }

    /**
     * Adds the fragment under the tag "download". Committing with state loss allowed avoids the
     * exception a normal commit throws after the activity has saved its state, at the cost that
     * the dialog may be dropped on restore.
     */
    public void show(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(this, "download");
        transaction.commitAllowingStateLoss();
    }

    public DownloadDialogFragment setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    @Override
    public void initData() {
        setTextIfNotNull(folder, folderView);
        // The file name goes into the editable field rather than fileNameView, so the user can
        // rename the file before confirming.
        setTextIfNotNull(fileName, fileNameEdit);
        setTextIfNotNull(size, sizeView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_download;
    }

    public DownloadDialogFragment setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public DownloadDialogFragment setSize(String size) {
        this.size = size;
        return this;
    }

    public DownloadDialogFragment setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadDialogFragment setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel_download_dialogfragment) this.dismiss();
        else if (id == R.id.tv_confirm_download_dialogfragment) {
            this.dismiss();
            BrowserLog.warn("download from viewpage --- > " + mimeType + " " + downloadUrl);
            BrowserLog.warn("download file --- > " + fileNameEdit.getText().toString() + " " + folder);
            // The folder set earlier is only shown and logged. The target path is built here from
            // external storage plus DIRECTORY_DOWNLOADS, with a trailing slash.
            DownloadNotifier.startDownloadWithOptions(getContext(), downloadUrl,
                    fileNameEdit.getText().toString(), true, true,
                    Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
        }
    }
}
