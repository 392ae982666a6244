/*
 * Builds a pager page for each row of a cursor by creating a fragment of the given class
 * reflectively. It copies the row's columns into the fragment's arguments. getItem moves the
 * cursor to the page position and writes each non-null column as a string under its projection
 * name. It also adds the position, a last-item flag and any extra bundle set through
 * extraPutBundle. swapCursor replaces the data and notifies the pager.
 */
package pl.velvilin.hellozdrowie.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    public static final String POSITION = "POSITION";
    public static final String LAST_ITEM = "LAST_ITEM";

    private final String[] mProjection;
    private Cursor mCursor;
    private final Class<F> mFragmentClass;
    private Bundle mExtra = null;

    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection, Cursor c) {
        super(fm);
        mFragmentClass = fragmentClass;
        mProjection = projection;
        mCursor = c;
    }

    @Override
    public F getItem(int position) {
        String[] projection = mProjection;
        Cursor c = mCursor;
        if (c != null) {
            // Moving the cursor changes the position shared with every other user of this cursor,
            // so callers should not rely on where it was left.
            c.moveToPosition(position);
        } else {
            return null;
        }

        F frag;
        try {
            // The fragment class needs a public no-argument constructor. Any reflective failure is
            // rethrown unchecked.
            frag = mFragmentClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Bundle args = frag.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // Projection names are matched to cursor columns by index, so the cursor must have been
        // queried with the same projection in the same order. Null columns are skipped, so the key
        // is absent rather than null.
        for (int i = 0; i < projection.length; i++) {
            if (!c.isNull(i)) {
                args.putString(projection[i], c.getString(i));
            }
        }
        args.putInt(POSITION, position);
        // LAST_ITEM lets the fragment know it is showing the cursor's final row.
        args.putBoolean(LAST_ITEM, c.isLast());
        // The extras are copied after the row values, so an extra key that matches a column name
        // or POSITION overwrites it.
        copyExtra(args);
        frag.setArguments(args);
        return frag;
    }

    private Bundle copyExtra(Bundle args) {
        if (mExtra != null) {
            args.putAll(mExtra);
        }
        return args;
    }

    /**
     * The bundle is stored by reference and applied only to fragments created afterwards.
     */
    protected void extraPutBundle(Bundle extra){
        mExtra = extra;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Passing the current cursor returns null and skips the notification. Otherwise the previous
     * cursor is returned rather than closed, so closing it is left to the caller.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (mCursor == newCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }
}
