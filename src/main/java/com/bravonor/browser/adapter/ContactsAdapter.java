/*
 * Binds a list of ContactsInfo entries to list rows that show an avatar, a display name and the
 * first phone number. The constructor initialises ImageLoader2 with the context. getView inflates
 * the item_pick_contacts layout only when it is given no recycled row, and keeps that row's three
 * child views in a ContactViewHolder stored as the row's tag so later calls skip the findViewById
 * lookups. The list is kept by reference, not copied, so changes to it show up directly in
 * getCount and getItem.
 */
package com.bravonor.browser.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravonor.browser.base.R;
import com.bravonor.browser.imageloader.BrowserLog;
import com.bravonor.browser.imageloader.ImageLoader2;
import com.bravonor.browser.enitiy.ContactsInfo;
import com.bravonor.browser.ui.view.CircleImageView;

import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private Context context;
    private List<ContactsInfo> contacts;

    public ContactsAdapter(Context context, List<ContactsInfo> contacts) {
        ImageLoader2.init(context);
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id follows the slot in the list and not the contact
        // in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pick_contacts, parent, false);
            holder = new ContactViewHolder();
            holder.avatar = convertView.findViewById(R.id.iv_item_pick_contacts);
            holder.name = convertView.findViewById(R.id.tv_name_item_pick_contacts);
            holder.phone = convertView.findViewById(R.id.tv_phone_item_pick_contacts);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        ContactsInfo c = contacts.get(position);
        // A null photo and a photo whose parsing or display throws both fall back to the default
        // contacts drawable, so every branch sets an image and a recycled row never keeps an
        // earlier avatar.
        if (c.getPhoto() != null) {
            try {
                BrowserLog.warn("contact photo --- >"+Uri.parse(c.getPhoto()));
                holder.avatar.setImageURI(Uri.parse(c.getPhoto()));
            } catch (Exception e) {
                holder.avatar.setImageResource(R.drawable.app_contacts);
            }
        } else {
            holder.avatar.setImageResource(R.drawable.app_contacts);
        }
        // Only the first number is shown; with a null or empty list the phone text is cleared, so
        // a recycled row shows no other contact's number.
        if (c.getmPhoneList() != null && c.getmPhoneList().size() > 0) {
            holder.phone.setText(c.getmPhoneList().get(0));
        } else {
            holder.phone.setText("");
        }
        holder.name.setText(c.getDisplayName());
        return convertView;
    }


    public static class ContactViewHolder {
        public CircleImageView avatar;
        TextView phone;
        public TextView name;
    }
}
