package unnamed;

/**
 * Provides a generic set of trigonometric and other mathematical operations.
 * Results are scaled by 1000.
 */
public final class Trig {
    /* Sine values in steps of 5 degrees from 0 to 90 */
    private static final int[] table = {
         0,  87, 174, 259, 342,
       423, 500, 574, 643, 707,
       766, 819, 866, 906, 940,
       966, 985, 996, 1000};

    /**
     * Looks up trigonometric cosine from a table.
     */
    public static final int cos (int degrees) {
        // Shifting by 90 degrees reuses the sine table, e.g. cos(60) = sin(30) = table[6] = 500.
        return sin (90 - degrees);
    }

    /**
     * Looks up trigonometric sine from a table.
     */
    public static final int sin (int degrees) {
        // Angles above 360 are reduced one turn at a time, e.g. 725 -> 365 -> 5.
        if (degrees > 360)
        return sin (degrees - 360);

        // Sine is odd, so negative angles reuse the positive result with the sign flipped.
        if (degrees < 0)
        return -sin (-degrees);

        // Angles are truncated to the 5 degree step below them, e.g. sin(47) uses table[9] = 707.
        if (degrees <= 90)
        return  table [degrees / 5];

        if (degrees <= 180)
        return  table [(180 - degrees) / 5];

        // Third quadrant mirrors the first with a negative sign, e.g. sin(200) = -table[4] = -342.
        if (degrees <= 270)
        return -table [(degrees - 180) / 5];

        return -table [(360 - degrees) / 5];
    }

    /**
     * Rotates a point about another point.
     * Returns the new location of the rotated point.
     */
    public static final int[] rotatePoint
        (int[] around, int[] point, int degrees) {
        /* Move point relative to around */
        int[] relative = {
            point[0] - around[0],
            point[1] - around[1],
            point[2] - around[2]};

        /* Rotate relative */
        int rotateX = (relative[0] * cos (degrees) + relative[2] * sin (degrees)) / 1000;
        // Rotation about the Y axis in the XZ plane, divided by 1000 to undo the table scaling;
        // the division truncates toward zero.
        int rotateZ = (relative[2] * cos (degrees) - relative[0] * sin (degrees)) / 1000;

        // Y is taken unchanged from the point.
        return new int[]{
            rotateX + around[0],
             point[1],
            rotateZ + around[2]};
     }

    /**
     * Determines whether two circles in the XZ plane overlap.
     */
    public static final boolean circlesOverlap
        (int[] origin1, int radius1, int[] origin2, int radius2) {
        // Widened to long so squared distances and radius sums cannot overflow int.
        long ox1 = origin1[0],
             oz1 = origin1[2],
             ox2 = origin2[0],
             oz2 = origin2[2],
             r1  = radius1,
             r2  = radius2;

        // Touching circles (distance equal to the radius sum) count as overlapping.
        if (((ox1 - ox2) * (ox1 - ox2) + (oz1 - oz2) * (oz1 - oz2))
            <= (r1 + r2) * (r1 + r2))
            return true;

        return false;
    }
}
