/*
 * Builds the app-disabled screen from the message_screen layout. newInstance puts the message in
 * the fragment arguments and the click listener in a field, and onCreateView sets both on the text
 * view and the button.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;

/**
 * Shows why the app is disabled, with a button wired to the caller's listener.
 */
public class AppDisabledFragment extends Fragment {
    private static final String ARG_MESSAGE = "message";
    /**
     * Held only in this field, not in the arguments like the message. If the system recreates the
     * fragment from its arguments, this stays null and the button gets no listener.
     */
    private View.OnClickListener mListener;

    public static AppDisabledFragment newInstance(String message, View.OnClickListener listener) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_screen, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText(requireArguments().getString(ARG_MESSAGE));
        view.findViewById(R.id.message_button).setOnClickListener(mListener);
        return view;
    }
}
