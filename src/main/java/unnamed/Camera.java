package unnamed;

/**
 * A camera that follows a position on the map,
 * kept within the map's view bounds.
 */
public final class Camera {

    /**
     * Held in divided-down map units returned by map.divideByScale.
     */
    private int[] pos         = new int[3];
    private int[] target;
    private GameBoard map;

    private int[] targetPos;
    /**
     * 0 idle, 1 gliding to the target, 2 placed by moveTo, 3 following targetPos every update.
     */
    private byte  mode;
    private int[] step        = new int[3];
    /**
     * Distance moved along z per update while gliding.
     */
    private int   speed       = 30;
    private int[] radius    = new int[2];

    /**
     * Constructs a new one.
     * @param map the map this camera looks at
     * @param rx  half the view width
     * @param rz  half the view height
     */
    public Camera (GameBoard map, int rx, int rz) {
        this.map   = map;
        radius[0] = rx;
        radius[1] = rz;
    }

    /**
     * Moves the camera.
     */
    public final void update () {
        switch (mode) {
            case 1:
                if (targetPos != null) {
                    // Recomputed each update from the stored array, so changes to that array move
                    // the target.
                    target = map.divideByScale (targetPos);
                }
                // Arrival means within one step on both axes; the step starts at 0, so the first
                // glide update always moves.
                if (pos[0] + step [0] > target [0] &&
                    pos[0] - step [0] < target [0] &&
                    pos[2] + step [2] > target [2] &&
                    pos[2] - step [2] < target [2]) {

                    if (targetPos != null) {
                        // With a real target position the camera switches to following it after
                        // arrival.
                        mode = 3;
                        System.arraycopy (target, 0, pos, 0, pos.length);
                        break;
                    }
                    mode = 0;
                    System.arraycopy (target, 0, pos, 0, pos.length);
                    break;
                }
                step [2] = speed;
                // x moves in proportion to z so both axes arrive together, e.g. dx 90, dz 30 gives
                // an x step of 30 * 90 / 30 = 90. The division truncates.
                if (target [2] != pos [2])
                    step [0] =
                        Math.abs (
                            (step [2] * (target [0] - pos  [0]) /
                             (target [2] - pos  [2])));
                else
                    step [0] = speed;

                // Within one step of the target the position snaps onto it instead of
                // overshooting.
                if (pos [0] + step [0] <= target [0])
                    pos [0] += step [0];
                else if (pos [0] - step [0] >= target [0])
                    pos [0] -= step [0];
                else
                    pos [0] = target [0];

                if (pos [2] + step [2] <= target [2])
                    pos [2] += step [2];
                else if (pos [2] - step [2] >= target [2])
                    pos [2] -= step [2];
                else
                    pos [2] = target [2];

                break;
            // Follows targetPos directly each update, without gliding.
            case 3:
                pos = map.divideByScale (targetPos);
                break;
        }

        /* Restrict camera to canvas bounds */
        int[] viewBounds = map.viewBounds;
        // viewBounds is x, z, width, height; e.g. z 0, height 600 and radius 100 keep z
        // between 100 and 500.
        if (pos[2] < viewBounds[1] + radius[1]) {
            pos[2] =
                Math.max (
                    viewBounds[1] + radius[1], pos[2]);
        } else {
            pos[2] =
                Math.min (
                    viewBounds[1] + viewBounds[3] - radius[1], pos[2]);
        }
        if (pos[0] < viewBounds[0] + radius[0]) {
            pos[0] =
                Math.max (
                    viewBounds[0] + radius[0], pos[0]);
        } else {
            pos[0] =
                Math.min (
                    viewBounds[0] + viewBounds[2] - radius[0], pos[0]);
        }
    }

    /**
     * Instantly moves the camera position.
     */
    public final void moveTo (int[] pos) {
        // Mode 2 has no case in update, so the camera stays here until a new target is set.
        mode = 2;
        this.pos = map.divideByScale (pos);

        /* Restrict camera to canvas bounds */
        int[] viewBounds = map.viewBounds;
        if (this.pos[2] < viewBounds[1] + radius[1]) {
            this.pos[2] =
                Math.max (
                    viewBounds[1] + radius[1], this.pos[2]);
        } else {
            this.pos[2] =
                Math.min (
                    viewBounds[1] + viewBounds[3] - radius[1], this.pos[2]);
        }

        if (this.pos[0] < viewBounds[0] + radius[0]) {
            this.pos[0] =
                Math.max (
                    viewBounds[0] + radius[0], this.pos[0]);
        } else {
            this.pos[0] =
                Math.min (
                    viewBounds[0] + viewBounds[2] - radius[0], this.pos[0]);
        }
        // Clearing the target stops any earlier glide or follow.
        this.targetPos = null;
    }

    /**
     * Sets a target destination for camera, which goes there.
     * The position must be a real one, not a divided down one.
     */
    public final void follow (int[] realPos, boolean immediate) {
        // The array is stored as given, so later changes to it are followed.
        targetPos = realPos;
        if (immediate)
            mode       = 3;
        else
            mode       = 1;
    }

    /**
     * Gets the near edge of the view along one axis.
     * @param axisIndex 0 for x, 1 for z
     * @return          the position on that axis minus the view radius
     */
    public final int offset (int axisIndex) {
            // Axis 1 reads pos[2] (z), e.g. z 300 with radius 120 gives 180.
            return pos [axisIndex * 2] - radius [axisIndex];
    }

    /**
     * Every array is dropped; no method may be called after this.
     */
    public final void dispose () {
        pos = null;
        target = null;
        map = null;
        targetPos = null;
        step = null;
        radius = null;
    }
}
