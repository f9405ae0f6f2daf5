package com.zenmebex.android.util;

import android.database.AbstractCursor;
import android.database.Cursor;

/**
 * Merges cursors that are each sorted by the same column into one cursor sorted by that column.
 * The rows keep the columns of the cursor they come from, so column indexes should be looked up
 * after moving to a row when the cursors have different columns.
 */
public class SortCursor extends AbstractCursor {
    final Cursor[] cursors;
    /**
     * For each merged position, the index of its cursor and the row within that cursor.
     */
    final int[] rowCursors;
    final int[] rowPositions;
    Cursor cursor;

    public SortCursor(Cursor[] cursors, String sortColumn) {
        this.cursors = cursors;

        int[] sortColumnIndexes = new int[cursors.length];
        int[] nextRows = new int[cursors.length];
        int count = 0;
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null) {
                sortColumnIndexes[i] = cursors[i].getColumnIndexOrThrow(sortColumn);
                count += cursors[i].getCount();
            }
        }

        rowCursors = new int[count];
        rowPositions = new int[count];
        // Takes the smallest next row of all cursors each time; on a tie the earlier cursor wins.
        for (int position = 0; position < count; position++) {
            int smallest = -1;
            for (int i = 0; i < cursors.length; i++) {
                if (cursors[i] == null || nextRows[i] >= cursors[i].getCount()) {
                    continue;
                }
                cursors[i].moveToPosition(nextRows[i]);
                if (smallest < 0) {
                    smallest = i;
                } else {
                    cursors[smallest].moveToPosition(nextRows[smallest]);
                    if (compare(cursors[i], sortColumnIndexes[i], cursors[smallest], sortColumnIndexes[smallest]) < 0) {
                        smallest = i;
                    }
                }
            }
            rowCursors[position] = smallest;
            rowPositions[position] = nextRows[smallest];
            nextRows[smallest]++;
        }

        for (Cursor c : cursors) {
            if (c != null) {
                cursor = c;
                break;
            }
        }
    }

    /**
     * Numbers compare by value and everything else as text; nulls sort first.
     */
    static int compare(Cursor a, int aIndex, Cursor b, int bIndex) {
        boolean aNull = a.isNull(aIndex);
        boolean bNull = b.isNull(bIndex);
        if (aNull || bNull) {
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        }
        if (isNumber(a.getType(aIndex)) && isNumber(b.getType(bIndex))) {
            return Double.compare(a.getDouble(aIndex), b.getDouble(bIndex));
        }
        return a.getString(aIndex).compareTo(b.getString(bIndex));
    }

    static boolean isNumber(int type) {
        return type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT;
    }

    @Override
    public int getCount() {
        return rowCursors.length;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        cursor = cursors[rowCursors[newPosition]];
        return cursor.moveToPosition(rowPositions[newPosition]);
    }

    @Override
    public String[] getColumnNames() {
        return cursor != null ? cursor.getColumnNames() : new String[0];
    }

    @Override
    public String getString(int column) {
        return cursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    @Override
    public void deactivate() {
        for (Cursor c : cursors) {
            if (c != null) {
                c.deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public void close() {
        for (Cursor c : cursors) {
            if (c != null) {
                c.close();
            }
        }
        super.close();
    }
}
