/*
 * GalleryActivity, its pager and its adapter all share one list of photos, and the adapter reads
 * that list by index for both its page count and its pages. A damage class picked on a page lives
 * only in that page's spinner until it is copied back into the list. It is copied by
 * keepDamageClasses for pages still held, and by destroyItem for a page leaving the pager. Both
 * copies must happen before the list is put into the result. A deletion replaces the adapter
 * rather than refreshing it, and marks the old adapter as rebuilding so its teardown writes
 * nothing.
 */
package com.quabero.vector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quabero.vector.fragments.GalleryItemFragment;
import com.quabero.vector.object.Photo;

import java.util.ArrayList;

/**
 * Pages through the order's photos, one GalleryItemFragment each, starting at "selected_data".
 * The menu edits the shown photo's description, deletes it, or closes; closing returns the list
 * with each page's damage class and text as "passed_data".
 */
public class GalleryActivity extends FragmentActivity {

    /**
     * The same key is read for the incoming list and written for the returned one.
     */
    public static final String TAG_PASSED_DATA = "passed_data";
    /**
     * Index of the page shown first; a missing extra gives 0.
     */
    public static final String TAG_SELECTED_DATA = "selected_data";

    /**
     * Shared with the adapter, which takes getCount and each page's photo from it by index; after
     * a removal the adapter must be replaced.
     */
    private ArrayList<Photo> list;
    private ViewPager viewPager;
    private GalleryPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getActionBar().setLogo(getResources().getDrawable(R.drawable.logo));

        // A missing extra gives null, which is replaced by an empty list so that getCount is 0 and
        // both menu edits return early.
        list = (ArrayList<Photo>) getIntent().getSerializableExtra(TAG_PASSED_DATA);
        if (list == null) {
            list = new ArrayList<Photo>();
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new GalleryPagerAdapter();
        viewPager.setAdapter(adapter);
        // ViewPager clamps an index past the last page to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra(TAG_SELECTED_DATA, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_description:
                editDescription();
                return true;
            case R.id.action_delete:
                deletePhoto();
                return true;
            case R.id.action_close:
                close();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through close as well, so leaving this way also returns RESULT_OK with the
        // kept damage classes.
        close();
    }

    private void editDescription() {
        if (list.isEmpty()) {
            return;
        }
        // The index is captured when the dialog opens, so OK writes to the photo that was shown at
        // that moment.
        final int position = viewPager.getCurrentItem();
        final EditText editText = new EditText(this);
        editText.setText(list.get(position).getText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.description)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        list.get(position).setText(editText.getText().toString());
                        // The fragment is null when its page has been destroyed; that page shows
                        // the new text when getItem builds it again from the list.
                        GalleryItemFragment fragment = adapter.getFragment(position);
                        if (fragment != null) {
                            fragment.updateText();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void deletePhoto() {
        if (list.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices are copied before the removal, while the positions in the
                        // adapter's map still match list indices; afterwards every later page
                        // would be off by one.
                        keepDamageClasses();
                        int position = viewPager.getCurrentItem();
                        list.remove(position);
                        // fresh pages, so that none takes the saved state of the page that stood
                        // at its place; the choices are already kept above
                        adapter.rebuilding = true;
                        adapter = new GalleryPagerAdapter();
                        viewPager.setAdapter(adapter);
                        // Deleting the last page leaves position equal to the new size; for
                        // example, with 3 photos, deleting index 2 asks for page 2 of 2 and
                        // ViewPager shows page 1.
                        viewPager.setCurrentItem(position);
                        if (list.isEmpty()) {
                            // Removing the only photo returns an empty list at once.
                            close();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Writes the damage class chosen on each open page into its photo.
     */
    private void keepDamageClasses() {
        // Only pages the adapter still holds are read here; photos whose pages were already
        // dropped got their value in destroyItem.
        for (int i = 0; i < list.size(); i++) {
            GalleryItemFragment fragment = adapter.getFragment(i);
            // A page whose view is not created has no spinner to read, so its photo keeps the
            // damage id it already had.
            if (fragment != null && fragment.getView() != null) {
                list.get(i).setDamageId(fragment.getSpinnerSelectionId());
            }
        }
    }

    private void close() {
        // The open pages' choices must be in the list before the list goes into the result.
        keepDamageClasses();
        Intent data = new Intent();
        data.putExtra(TAG_PASSED_DATA, list);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * FragmentStatePagerAdapter drops the fragments of pages far from the shown one and keeps only
     * their saved state. The map below tracks the fragments that exist now, so the activity can
     * reach them.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only live pages, keyed
         * by position.
         */
        private final SparseArray<GalleryItemFragment> fragments = new SparseArray<GalleryItemFragment>();
        /**
         * Set once the activity is replacing this adapter; it stops destroyItem from writing into
         * the list.
         */
        private boolean rebuilding;

        GalleryPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            GalleryItemFragment fragment = new GalleryItemFragment();
            Bundle args = new Bundle();
            // Each page gets its photo as an argument.
            args.putSerializable(GalleryItemFragment.TAG_PASSED_DATA, list.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held for the position, or calls getItem and
            // restores saved state; recording here covers both cases.
            GalleryItemFragment fragment = (GalleryItemFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            GalleryItemFragment fragment = (GalleryItemFragment) object;
            // The spinner goes away with the fragment, so its choice is copied into the photo now.
            if (!rebuilding && fragment.getView() != null) {
                list.get(position).setDamageId(fragment.getSpinnerSelectionId());
            }
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        GalleryItemFragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The list's size; after a removal, the activity installs a new adapter instead of
            // notifying this one.
            return list.size();
        }
    }
}
