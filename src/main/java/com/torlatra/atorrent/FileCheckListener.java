/*
 * Handles a tap on a file's checkbox in a torrent's file list. It sends the client service the
 * torrent id, the file's position and the new checked state. It then updates the list entry
 * locally without waiting for a reply.
 */
package com.torlatra.atorrent;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

class FileCheckListener implements View.OnClickListener {
    private final FileListAdapter adapter;
    private final int position;

    FileCheckListener(FileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View view) {
        /*prepare data*/
        Message message = Message.obtain(null, 16, adapter.downloadInfo.getTorrentId(), position);
        CheckBox checkBox = (CheckBox) view;
        boolean checked = checkBox.isChecked();
        System.out.println("Sending download:" + checked + " for:" + ((FileEntry) adapter.getItem(position)).name);
        message.getData().putBoolean("download", checked);
        /*send message*/
        MainView.instance.clientService.sendMessage(message);
        /*visual notify*/
        ((FileEntry) adapter.getItem(position)).selected = checked ? 1 : 0;
        adapter.notifyDataSetChanged();
    }
}
