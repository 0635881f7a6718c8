/*
 * Walks a movement table row by row. Each sample call returns a copy of the current row, then
 * moves on until row count - 1, which later calls keep returning; isFinished turns true on
 * reaching it.
 */
package unnamed;

public final class PositionTracker
{
    public int[][] rows;
    private int index;
    public int count;

    public PositionTracker()
    {
        rows = null;
        index = 0;
        count = 0;
    }

    public PositionTracker( int[][] movement, int size )
    {
        rows = movement;
        index = 0;
        count = size;
    }

    public final int[] sample()
    {
        int[] row = new int[rows[0].length];
        for( int i=0; i<row.length; i++ )
            row[i] = rows[index][i];

        if( index < count-1 )
            index++;
        return row;
    }

    public final boolean isFinished()
    {
        if( index >= count-1 )return true;
        return false;
    }

    public final void dispose()
    {
        rows = null;
    }
}
