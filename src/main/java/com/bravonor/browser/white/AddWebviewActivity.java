/*
 * Shows the browser windows passed in by the caller as a list, lets the user delete some of them,
 * and returns the outcome as an activity result. The window list and the current index arrive as
 * intent extras in initData. The adapter reads and changes the same loadedUrls, currentIndex and
 * removedIndexes that every exit path packs into the result intent. Each result carries
 * need_remove_webview, the removed positions in deletion order, and need_open_webview, which is
 * either a row position or the value -1 or -2.
 */
package com.bravonor.browser.white;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.browser.base.ui.BaseActivity;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.ImageLoader2;
import com.bravonor.browser.white.model.BrowserWebInfo;

import java.io.File;
import java.util.ArrayList;

public class AddWebviewActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    RecyclerView recyclerView;

    /**
     * Shared with the adapter: each delete removes the entry here, so every later row shifts down
     * by one position.
     */
    ArrayList<BrowserWebInfo> loadedUrls;
    /**
     * The row drawn highlighted. It starts from the cur_index extra, defaulting to 0, and becomes
     * -1 once that window is deleted, so no row matches.
     */
    int currentIndex;
    Button countButton;
    WebviewListAdapter adapter;
    ImageLoader2 imageLoader;
    /**
     * Positions are recorded at the moment of each delete, so each one refers to the list as it
     * stood after the earlier deletes; deleting row 0 twice in a three-row list yields [0, 0], not
     * [0, 1].
     */
    ArrayList<Integer> removedIndexes = new ArrayList<>();


    @Override
    protected void initViews() {
        recyclerView = findView(R.id.lv_add_webview_window);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        findView(R.id.btn_add_webview_window).setOnClickListener(this);
        findView(R.id.iv_back_acitivty_add_webview_window).setOnClickListener(this);
        countButton = findView(R.id.btn_cur_count);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initData() {
        imageLoader = new ImageLoader2(this, 0x55000000);
        // The extra must be a serializable ArrayList of BrowserWebInfo; the cast is unchecked, and
        // the lines below call size() on the result.
        loadedUrls = (ArrayList<BrowserWebInfo>) getIntent().getSerializableExtra("loaded_url");
        currentIndex = getIntent().getIntExtra("cur_index", 0);
        countButton.setText("" + loadedUrls.size());
        countButton.setOnClickListener(this);
        BrowserLog.warn("add webview count --- > " + getIntent() + " " + loadedUrls);
        adapter = new WebviewListAdapter();
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_webview_window;
    }



    @Override
    public void onClick(View v) {
        // The add button sends -1 as need_open_webview, the same value finishWithResult uses for
        // an empty list, together with the deletes made so far.
        if (v.getId() == R.id.btn_add_webview_window) {
            Intent intent = new Intent();
            intent.putExtra("need_remove_webview", removedIndexes);
            intent.putExtra("need_open_webview", -1);
            setResult(RESULT_OK, intent);
            finish();
        }
        // The back arrow and the count button both end through the same path as the back key.
        if (v.getId() == R.id.iv_back_acitivty_add_webview_window) {
            finishWithResult();
        }
        if (v.getId() == R.id.btn_cur_count) {
            finishWithResult();
        }
    }

    /**
     * Sends the tapped position with the deletes; the position indexes the list as it stands after
     * those deletes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("need_open_webview", position);
        intent.putExtra("need_remove_webview", removedIndexes);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Reports the removed windows; opens -1 when none remain, otherwise -2.
    private void finishWithResult() {
        BrowserLog.warn("on backpressed --- > " + loadedUrls.size() + " " + removedIndexes.size());
        if (loadedUrls.size() == 0) {
            Intent intent = new Intent();
            intent.putExtra("need_remove_webview", removedIndexes);
            intent.putExtra("need_open_webview", -1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("need_remove_webview", removedIndexes);
            intent.putExtra("need_open_webview", -2);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true, so the default finish without a result never
        // runs and the caller receives the removal list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class WebviewListAdapter extends RecyclerView.Adapter<WebviewListAdapter.WebviewViewHolder> {

        @Override
        public void onBindViewHolder(WebviewViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Both branches set the background, since a recycled holder may still carry the
            // highlight from another row.
            if (position == currentIndex) {
                holder.rootView.setBackgroundResource(R.color.black_38);
            } else {
                holder.rootView.setBackgroundDrawable(null);
            }
            BrowserWebInfo info = loadedUrls.get(position);
            String url = loadedUrls.get(position).url;
            // Thumbnails are looked up by the URL's hashCode: a URL whose hash is 42 maps to
            // 42.png in the cache dir. Rows without such a file get no display call.
            int hash = url.hashCode();
            File imageFile = new File(getCacheDir(), hash + ".png");
            BrowserLog.warn("add webview count --- > " + position + " " + url + " " + holder.rootView.isSelected());
            try {
                if (imageFile.exists()) {
                    imageLoader.display("file://" + imageFile.getAbsolutePath(), holder.thumbnail);
                }
            } catch (Exception ex) {
                BrowserLog.warn("add webview count --- > " + ex);
            }
            // The listener captures this bind's position. The notifyDataSetChanged call below
            // rebinds every visible row, which replaces these listeners with ones holding the
            // shifted positions.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    removedIndexes.add(position);
                    loadedUrls.remove(position);
                    // The highlight follows the current window; none is left when it is deleted.
                    if (position < currentIndex) currentIndex--;
                    else if (position == currentIndex) currentIndex = -1;
                    // A full refresh is used because every row after the deleted one changes
                    // position, and the highlight may move or vanish.
                    adapter.notifyDataSetChanged();
                    countButton.setText("" + loadedUrls.size());
                }
            });
            holder.nameText.setText(info.name);
        }

        @Override
        public WebviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public WebviewViewHolder createHolder(ViewGroup parent, int type) {
            View contentView = LayoutInflater.from(AddWebviewActivity.this).inflate(R.layout.item_add_webview_list, parent, false);
            return new WebviewViewHolder(contentView);
        }

        @Override
        public int getItemCount() {
            // An absent list shows no rows instead of failing here.
            return loadedUrls != null ? loadedUrls.size() : 0;
        }

        class WebviewViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            public ImageView deleteButton;
            ImageView thumbnail;
            TextView nameText;

            /**
             * getAdapterPosition is read at click time, so the index sent reflects deletes made
             * after this holder was created.
             */
            WebviewViewHolder(View contentView) {
                super(contentView);
                rootView = contentView;
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("need_open_webview", getAdapterPosition());
                        intent.putExtra("need_remove_webview", removedIndexes);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                thumbnail = (ImageView) contentView.findViewById(R.id.wv_item_add_webview_list);
                deleteButton = (ImageView) contentView.findViewById(R.id.iv_delete_item_add_webview_list);
                nameText = (TextView) contentView.findViewById(R.id.tv_name_item_add_webview_list);
            }
        }
    }
}
