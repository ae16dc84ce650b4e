/*
 * Shows only the rows of a wrapped cursor whose "notes_parentid" column equals a chosen parent id,
 * as if they were the whole cursor. getChildrenList scans the wrapped cursor once and maps each
 * filtered index to a real row position. setParent clears that map so the next call rebuilds it.
 * getCount and every move method go through the map, and the filtered position is kept in
 * mPositionCursor rather than read from the wrapped cursor.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseIntArray;

public class ActualsCursorWrapper extends CursorWrapper {

    private final Cursor mCursor;
    /**
     * Filtered index last passed to moveToPosition, stored even when that move fails.
     */
    public int mPositionCursor;
    /**
     * Maps filtered index 0..n-1 to the wrapped cursor's row position; null means it must be
     * rebuilt.
     */
    private SparseIntArray mList;
    private long mParent;
    private int mColumnId = -1;

    public ActualsCursorWrapper(Cursor cursor) {
        super(cursor);
        mCursor = cursor;
    }

    public SparseIntArray getChildrenList() {
        if (mList == null) {
            int x = 0;
            mList = new SparseIntArray();
            if (mCursor != null) {
                // Rewinding before the loop makes the first moveToNext land on row 0; the scan
                // leaves the wrapped cursor past its last row.
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    if (mCursor.getLong(getColumnId()) == mParent) {
                        mList.put(x++, mCursor.getPosition());
                    }
                }
            }
        }
        return mList;
    }

    public int getColumnId() {
        // -1 marks "not looked up yet"; getColumnIndex also returns -1 for a missing column, so
        // the lookup is then repeated on each call.
        if (mColumnId == -1) {
            if (mCursor != null)
                mColumnId = mCursor.getColumnIndex("notes_parentid");
        }
        return mColumnId;
    }

    @Override
    public int getCount() {
        return getChildrenList().size();
    }

    @Override
    public void close() {

    }


    public long getParent() {
        return mParent;
    }

    @Override
    public int getPosition() {
        return mPositionCursor;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPositionCursor + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getChildrenList().size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPositionCursor + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        mPositionCursor = position;
        // An index outside the map falls back to mCursor.getCount(), one past the last row, so the
        // move returns false; with 3 children, moveToPosition(3) or moveToPosition(-1) both fail
        // this way.
        return mCursor.moveToPosition(getChildrenList().get(mPositionCursor, mCursor.getCount()));
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPositionCursor - 1);
    }

    public void setParent(long id) {
        this.mParent = id;
        mList = null;
    }
}
