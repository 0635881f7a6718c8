/*
 * Holds an integer 3D position, three angles in degrees, a speed and a rectangle in the x–z plane.
 * move steps the position by speed along angles[0] and angles[1], clamps x and z to that rectangle
 * and records the applied step in delta; angles[2] plays no part in move. Drawing maps position[0]
 * and position[2] to the sprite's screen x and y after subtracting a camera offset, so position[1]
 * is never drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MovingObject {
    /**
     * move reads this as {min x, min z, extent along x, extent along z}; the far edges
     * bounds[0]+bounds[2] and bounds[1]+bounds[3] can be reached.
     */
    public int[] bounds;
    public int[] position;
    public int[] angles;
    /**
     * Holds the step move last applied, with the vertical part negated to match position[1];
     * Turntable adds it to its trail points.
     */
    public int[] delta;
    public int speed;
    public Sprite sprite;
    
    public MovingObject() {
        this.speed = 0;
        this.position = new int[3];
        this.angles = new int[3];
        this.delta = new int[3];
        this.bounds = new int[4];
    }
    
    public final int positionAt(final int axis) {
        return this.position[axis];
    }
    
    /**
     * Recurses once for each 360 added or taken off, so 725 becomes 365 and then 5, and -30
     * becomes 330; the result is in 0..359.
     */
    public final int normalizeAngle(final int angle) {
        if (angle >= 360) {
            return this.normalizeAngle(angle - 360);
        }
        if (angle < 0) {
            return this.normalizeAngle(angle + 360);
        }
        return angle;
    }
    
    public final void addAngle(final int axis, final int amount) {
        this.angles[axis] += amount;
        this.angles[axis] = this.normalizeAngle(this.angles[axis]);
    }
    
    public final void addAngles(final int[] amounts) {
        for (int i = 0; i < 3; ++i) {
            this.addAngle(i, amounts[i]);
        }
    }
    
    public final int getAngle(final int axis) {
        return this.angles[axis];
    }
    
    public void drawAt(final Graphics graphics, final int cameraX, final int cameraY) {
        this.sprite.x = this.position[0] - cameraX;
        this.sprite.y = this.position[2] - cameraY;
        this.sprite.draw(graphics, (byte)0);
    }
    
    public final void drawAbsolute(final Graphics graphics, final int x, final int y) {
        this.sprite.x = x;
        this.sprite.y = y;
        this.sprite.draw(graphics, (byte)0);
    }
    
    /**
     * Trig values are scaled by 1000. Angle 0 splits speed into a horizontal and a vertical part,
     * and angle 1 splits the horizontal part into x and z. For speed 10 at angle 0 = 0,
     * horizontal is 10 and vertical is 0.
     */
    public final void move() {
        final int horizontal = this.speed * Trig.cos(this.angles[0]) / 1000;
        final int vertical = this.speed * Trig.sin(this.angles[0]) / 1000;
        int dx = horizontal * Trig.sin(this.angles[1]) / 1000;
        // sin(90 - a) equals cos(a), so heading 0 moves along +z and heading 90 along +x; for
        // headings up to 359 the argument goes as low as -269.
        int dz = horizontal * Trig.sin(90 - this.angles[1]) / 1000;
        // shorten the step so the object stays inside the bounds rectangle
        if (dx > 0) {
            // Example: bounds x 0 and width 100, position 95 and dx 10 would give 105, so dx
            // becomes 5 and the object stops on the edge.
            if (this.position[0] + dx > this.bounds[0] + this.bounds[2]) {
                dx = this.bounds[0] + this.bounds[2] - this.position[0];
            }
        }
        else if (dx < 0 && this.position[0] + dx < this.bounds[0]) {
            dx = this.bounds[0] - this.position[0];
        }
        if (dz > 0) {
            if (this.position[2] + dz > this.bounds[1] + this.bounds[3]) {
                dz = this.bounds[1] + this.bounds[3] - this.position[2];
            }
        }
        else if (dz < 0 && this.position[2] + dz < this.bounds[1]) {
            dz = this.bounds[1] - this.position[2];
        }
        this.position[0] += dx;
        // Vertical is subtracted, so position[1] falls whenever Trig.sin(angles[0]) is positive.
        this.position[1] -= vertical;
        this.position[2] += dz;
        this.delta[0] = dx;
        this.delta[1] = -vertical;
        this.delta[2] = dz;
    }
    
    /**
     * After this the arrays are null, so any later move, draw or angle call throws
     * NullPointerException.
     */
    public void release() {
        this.position = null;
        this.delta = null;
        this.angles = null;
        this.bounds = null;
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
    }
}
