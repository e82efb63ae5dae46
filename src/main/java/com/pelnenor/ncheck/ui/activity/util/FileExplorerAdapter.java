/*
 * Binds a list of FileItem entries to list rows, inflating the file_item layout and showing each
 * entry's name with a folder or file icon. A newly inflated row stores a FileViewHolder in its tag
 * and a recycled row reads it back, so the two id lookups run once per row view rather than once
 * per bind.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenor.ncheck.R;

import java.util.List;

final class FileExplorerAdapter extends BaseAdapter {

    private final List<FileItem> items;
    private final LayoutInflater inflater;

    public FileExplorerAdapter(FileExplorerActivity activity, List<FileItem> items) {
        this.items = items;
        inflater = activity.getLayoutInflater();
    }

    /**
     * Caches the two child views of a row so getView skips findViewById on recycled rows.
     */
    private class FileViewHolder {
        private ImageView fileIcon;
        private TextView fileName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * The position doubles as the id, so an id follows the slot, not the item, if the list
     * changes.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        FileViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_item, parent, false);
            viewHolder = new FileViewHolder();
            viewHolder.fileIcon = (ImageView) convertView.findViewById(R.id.imageFilePic);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.textViewFileName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) convertView.getTag();
        }
        FileItem fi = items.get(index);
        viewHolder.fileName.setText(fi.getName());
        // Directory rows show the folder icon and other rows the file icon. Both branches set the
        // image because a recycled row keeps whatever the previous item set.
        if (fi.isDirectory()) {
            viewHolder.fileIcon.setImageResource(R.drawable.ic_folder_black_36dp);
        } else {
            viewHolder.fileIcon.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
        }
        return convertView;
    }
}
