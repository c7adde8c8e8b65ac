/*
 * Lists the device's audio files in a dialog, labelled by title, and passes the tapped one to the
 * host activity through the listener taken in onAttach.
 */
package com.dranozo.android.phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dranozo.android.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择提醒声音：列出设备上的音频文件，选中的交给宿主窗口（须实现 OnFragmentInteractionListener）。
 */
public class AudioSelectFragment extends DialogFragment {
    private OnFragmentInteractionListener listener;

    public static AudioSelectFragment newInstance() {
        return new AudioSelectFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // OnFragmentInteractionListener.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // names is filled in the same order as items, so the tapped index "which" points straight
        // at its item.
        final List<AudioItem> items = loadAudios();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.selectAlarmSound)
                .setNegativeButton(getString(R.string.cancel), null);
        // With no audio files, a message replaces the list and only the cancel button is left.
        if (items.isEmpty())
            return builder.setMessage(R.string.noAudio).create();
        return builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onAudioSelected(items.get(which));
            }
        }).create();
    }

    /**
     * Audio files of the media store, by title; the path is the file's own path.
     */
    private List<AudioItem> loadAudios() {
        List<AudioItem> items = new ArrayList<>();
        // Columns come back in projection order (index 0 is the title, index 1 the file path),
        // sorted by title.
        Cursor c = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA}, null, null,
                MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty list instead of an error.
        while (c != null && c.moveToNext()) {
            AudioItem item = new AudioItem();
            item.setName(c.getString(0));
            item.setPath(c.getString(1));
            items.add(item);
        }
        if (c != null)
            c.close();
        return items;
    }

    public interface OnFragmentInteractionListener {
        void onAudioSelected(AudioItem item);
    }
}
