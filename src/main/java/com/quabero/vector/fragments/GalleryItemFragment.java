/*
 * Shows one gallery photo with its caption and, where allowed, a spinner for picking its damage
 * class. The Photo arrives serialized in the fragment arguments under TAG_PASSED_DATA and is read
 * in onCreate. onCreateView builds the views and fills them through loadData. Callers read the
 * chosen class back through getSpinnerSelectionId and push caption changes through updateText,
 * both only after the view exists.
 */
package com.quabero.vector.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.DamageClass;
import com.quabero.vector.object.Photo;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;

import java.util.ArrayList;

public class GalleryItemFragment extends Fragment {

    private SQLiteSettingsHelper sqlSetting;
    /**
     * Stays null when the arguments lack TAG_PASSED_DATA, and loadData then leaves the views
     * unfilled.
     */
    private Photo photo;
    private ImageView imageView;
    private TextView textView;
    private Spinner spinner;
    private RelativeLayout relativeLayout;

    /**
     * Bundle key under which the serialized Photo is passed in.
     */
    public static final String TAG_PASSED_DATA = "passed_data";

    public GalleryItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sqlSetting = SQLiteSettingsHelper.getInstance(getActivity());
        if (getArguments() != null && getArguments().containsKey(TAG_PASSED_DATA)) {
            photo = (Photo) getArguments().getSerializable(TAG_PASSED_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_item, container, false);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        textView = (TextView) v.findViewById(R.id.textView);
        spinner = (Spinner) v.findViewById(R.id.spinner);
        relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout);
        final SharedPref sharedPref = new SharedPref(getActivity());
        // Damage class selection is only available from interface version 1.3 on
        if (sharedPref.getInterfaceVersion() >= MainActivity.VERSION_1_3) {
            ArrayList<DamageClass> listDamage = sqlSetting.getDamageClassAll();
            // The picker appears only for photos not tied to a checklist and only when there is a
            // real choice, so with one damage class or none the layout is hidden.
            if (!photo.isCheckList() && listDamage.size() > 1) {
                relativeLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<DamageClass> adapter = new ArrayAdapter<DamageClass>(getActivity(), android.R.layout.simple_spinner_item, listDamage);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            } else {
                relativeLayout.setVisibility(View.GONE);
            }

        }
        loadData();
        return v;
    }

    private void loadData() {
        if (photo != null) {
            imageView.setImageBitmap(photo.getBitmap(getActivity()));
            // A null or empty caption leaves the layout's default text in place.
            if (photo.getText() != null && !photo.getText().isEmpty()) {
                textView.setText(photo.getText());
            }
            // The damage id is used as a spinner position, so it points at the right entry only
            // when ids follow the order returned by getDamageClassAll.
            spinner.setSelection(photo.getDamageId());
        }
    }

    public void updateText() {
        // Unlike loadData, this copies the caption even when it is null or empty.
        textView.setText(photo.getText());
    }

    public int getSpinnerSelectionId() {
        // ArrayAdapter reports each item's position as its id, so this is the selected index, on
        // the same scale loadData passes to setSelection.
        return (int) spinner.getSelectedItemId();
    }
}
