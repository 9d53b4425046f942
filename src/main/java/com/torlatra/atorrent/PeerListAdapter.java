package com.torlatra.atorrent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;

import java.util.List;

/**
 * Peers list control adapter.
 * It is used to display detailed peers information.
 */
public class PeerListAdapter extends ArrayAdapter {

    /**
     * Shows one PeerItem per peer, with IP, speeds and client name.
     */
    DownloadInfo downloadInfo;
    final Context context;

    /**
     * downloadInfo must be non-null, because its peers are loaded immediately.
     */
    public PeerListAdapter(Context context, int resource, int textViewResourceId, List objects, DownloadInfo downloadInfo) {
        super(context, resource, textViewResourceId, objects);
        this.downloadInfo = downloadInfo;
        this.context = context;
        setPeers(downloadInfo.getPeers());
    }

    /**
     * The list is always cleared first. A null array leaves it empty.
     */
    public void setPeers(Peer[] peers) {
        clear();
        if (peers != null)
            for (Peer peer : peers)
                add(new PeerItem(peer));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.peer_tab_info_item, null);
        }

        TextView peerIp = (TextView) v.findViewById(R.id.peerIp);
        TextView peerUpSpeed = (TextView) v.findViewById(R.id.peerUpSpeed);
        TextView peerDownSpeed = (TextView) v.findViewById(R.id.peerDownSpeed);
        TextView peerClient = (TextView) v.findViewById(R.id.peerClient);

        PeerItem item = (PeerItem) getItem(position);

        peerIp.setText(item.peer.ip);
        peerDownSpeed.setText(R.string.arrow_down);
        // Speeds are appended after the arrow string, each followed by "/S".
        peerDownSpeed.append(ByteSize.of(item.peer.downloadSpeed, 3).format() + "/S");
        peerUpSpeed.setText(R.string.arrow_up);
        peerUpSpeed.append(ByteSize.of(item.peer.uploadSpeed, 3).format() + "/S");
        peerClient.setText(item.peer.client);

        return v;
    }

    /**
     * Replaces the source download, reloads its peers and refreshes the list.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        setPeers(downloadInfo.getPeers());
        notifyDataSetChanged();
    }
}
