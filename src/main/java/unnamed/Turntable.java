/*
 * Extends MovingObject with a tilt in angles[2] and a heading in angles[1], which together choose
 * the sprite's animation, a trail of points dragged along by each move, and a four-phase flip.
 * tiltUp and tiltDown move the tilt toward 90 or 270 without passing it, turnByTilt turns the
 * heading in proportion to the tilt, and each of them calls selectFrame to refresh the animation.
 * advance moves the body, shifts the trail by the resulting delta and steps the sprite. updateFlip
 * returns false until its last phase, so callers repeat it with the elapsed time until it returns
 * true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Turntable extends MovingObject {
    /**
     * Starts as a single value, 3, next to the one-point trail.
     */
    public int[] trailRadii;
    /**
     * Points are {x, y, z}; the starting point at the origin moves only by delta and offsetBy and
     * is never reset to position, so it keeps a fixed offset from the body.
     */
    public int[][] trail;
    /**
     * Phase 0 levels the tilt and picks a flip animation, 1 rolls angles[0] to 180, 2 brings the
     * tilt from 180 down to 0, and 3 resets and reports the end.
     */
    public byte flipPhase;
    /**
     * While nonzero, advance leaves the sprite's frame alone; updateFlip sets it back to 0 when
     * the flip ends.
     */
    public byte frameLocked = 0;
    public static final int[][] COLOR_TABLE = new int[][] 
    {
        {0, 7963012, 4276545, 3491474, 1119257, 5590217, 921642}, 
        {0, 11725290, 8170418, 12303291, 8618883, 13030098, 6776679}, 
        {2, 16737894, 9306883, 16777215, 4473924, 16777215, 4605510}, 
        {1, 16730698, 10557207, 11184810, 3947580, 2444923, 336708}, 
        {1, 16773987, 12423936, 4064260, 15410469, 5491179, 985439}, 
        {2, 13684944, 0, 3695289, 729157, 14889779, 6621702}, 
        {0, 16777215, 12513739, 1330989, 0, 5555320, 1397028}, 
        {1, 8289918, 5066061, 12851738, 5244936, 16250871, 3816509}, 
        {2, 11316396, 1118481, 16165937, 11944192, 13252870, 15108922}, 
        {2, 9013641, 2302755, 12237498, 5131854, 16770092, 11359752}, 
        {0, 14823729, 9044739, 3227854, 133934, 16777215, 11119017}, 
        {0, 8158332, 0, 16777215, 9868950, 14682637, 7281435}, 
        {1, 12369084, 5789784, 16729910, 5832704, 3911133, 724558}, 
        {2, 16062745, 9764864, 16777215, 8847360, 2912703, 1844817}, 
        {0, 13485488, 9142891, 12919855, 2360838, 13485488, 7695705}
    };
    
    /**
     * speed starts at 0 from the base constructor, so advance does nothing until speed is set.
     */
    public Turntable(final GameScreen screen, final Sprite sprite) {
        this.sprite = sprite;
        this.trail = new int[][] { { 0, 0, 0 } };
        this.trailRadii = new int[] { 3 };
    }
    
    private void shiftTrailByDelta() {
        for (int i = 0; i < this.trail.length; ++i) {
            this.trail[i][0] += super.delta[0];
            this.trail[i][1] += super.delta[1];
            this.trail[i][2] += super.delta[2];
        }
    }
    
    /**
     * offset needs at least three entries, one for each coordinate of a point.
     */
    public final void offsetBy(final int[] offset) {
        for (int i = 0; i < this.trail.length; ++i) {
            for (int j = 0; j < this.trail[i].length; ++j) {
                this.trail[i][j] += offset[j];
            }
        }
    }
    
    public final int angleAt(final int axis) {
        return this.getAngle(axis);
    }
    
    public final void drawAt(final Graphics graphics, final int cameraX, final int cameraY) {
        super.drawAt(graphics, cameraX, cameraY);
    }
    
    public final boolean tiltUp(final int step) {
        // Tilts 270..359 are taken as negative (300 becomes -60) so the band -90..90 is one range;
        // addAngle then normalizes back, so -60 plus 10 is stored as 310.
        if (super.angles[2] >= 270) {
            super.angles[2] -= 360;
        }
        if (super.angles[2] == 90) {
            return false;
        }
        // Example: tilt 80 with step 15 would pass 90, so only 10 is added and the tilt stops at
        // 90; the next call returns false.
        if (super.angles[2] + step < 90) {
            this.addAngle(2, step);
        }
        else {
            this.addAngle(2, 90 - super.angles[2]);
        }
        this.selectFrame();
        return true;
    }
    
    public final boolean tiltDown(final int step) {
        // Tilts 0..90 are lifted by 360 (20 becomes 380) so 270..450 is one range; 380 minus 10
        // normalizes to 10.
        if (super.angles[2] <= 90) {
            super.angles[2] += 360;
        }
        if (super.angles[2] == 270) {
            return false;
        }
        // Example: tilt 280 with step 15 would pass 270, so only 10 is taken off and the tilt
        // stops at 270.
        if (super.angles[2] - step > 270) {
            this.addAngle(2, -step);
        }
        else {
            this.addAngle(2, 270 - super.angles[2]);
        }
        this.selectFrame();
        return true;
    }
    
    /**
     * The heading turns in proportion to the tilt: amount 10 at tilt 45 adds 5 and at tilt 315
     * adds -5, while tilt 0 or any tilt from 91 to 269 adds nothing. Division truncates, so tilt 8
     * with amount 10 adds 0.
     */
    public final void turnByTilt(final int amount) {
        if (super.angles[2] <= 90) {
            this.addAngle(1, amount * super.angles[2] / 90);
        }
        else if (super.angles[2] >= 270) {
            this.addAngle(1, amount * (super.angles[2] - 360) / 90);
        }
        this.selectFrame();
    }
    
    // steps through the flip animation; returns true once it has finished
    public final boolean updateFlip(final int elapsed) {
        switch (this.flipPhase) {
            case 0: {
                // Phase 0 first levels the tilt by at most 10 degrees per call; only when it is
                // already 0 does a call pick animation 40 to 43 by heading and move to phase 1.
                if (this.getAngle(2) == 0) {
                    this.flipPhase = 1;
                    // Headings 45..135 pick 41, 136..224 pick 42, 225..315 pick 43, and the rest
                    // (316..359 and 0..44) pick 40.
                    if (this.getAngle(1) >= 45 && this.getAngle(1) <= 315) {
                        if (this.getAngle(1) >= 45 && this.getAngle(1) <= 135) {
                            this.sprite.setAnimation((byte)41, true);
                            break;
                        }
                        if (this.getAngle(1) > 135 && this.getAngle(1) < 225) {
                            this.sprite.setAnimation((byte)42, true);
                            break;
                        }
                        this.sprite.setAnimation((byte)43, true);
                        break;
                    }
                    else {
                        this.sprite.setAnimation((byte)40, true);
                        break;
                    }
                }
                else {
                    if (this.getAngle(2) > 0 && this.getAngle(2) < 270) {
                        // Example: tilt 5 steps by 5 straight to 0 instead of by 10, so it never
                        // crosses zero; tilt 355 in the other branch rises by 5 to 0 in the same
                        // way.
                        if (this.getAngle(2) - 10 >= 0) {
                            this.tiltDown(10);
                        }
                        else if (this.getAngle(2) - 10 < 0) {
                            this.tiltDown(this.getAngle(2));
                        }
                    }
                    else if (this.getAngle(2) >= 270) {
                        if (this.getAngle(2) + 10 <= 360) {
                            this.tiltUp(10);
                        }
                        else if (this.getAngle(2) + 10 > 360) {
                            this.tiltUp(360 - this.getAngle(2));
                        }
                    }
                    this.selectFrame();
                    break;
                }
            }
            case 1: {
                // angles[0] grows by elapsed/14 degrees per call, so elapsed 70 adds 5 and an
                // elapsed under 14 adds 0. The last step is cut to land exactly on 180, and the
                // call after that switches to phase 2.
                if (this.getAngle(0) + elapsed / 14 < 180) {
                    this.addAngle(0, elapsed / 14);
                }
                else if (this.getAngle(0) >= 180) {
                    this.flipPhase = 2;
                    super.angles[0] = 0;
                    // Phase 2 starts with the heading reversed (30 becomes 210), angles[0] back at
                    // 0 and the tilt at 180.
                    super.angles[1] = this.normalizeAngle(super.angles[1] + 180);
                    super.angles[2] = 180;
                    break;
                }
                else {
                    this.addAngle(0, 180 - this.getAngle(0));
                }
                // Frames 0 to 4 follow angles[0] in bands split at 22, 67, 112 and 157.
                if (this.getAngle(0) < 22) {
                    this.sprite.setFrame(0);
                    break;
                }
                if (this.getAngle(0) < 67) {
                    this.sprite.setFrame(1);
                    break;
                }
                if (this.getAngle(0) < 112) {
                    this.sprite.setFrame(2);
                    break;
                }
                if (this.getAngle(0) < 157) {
                    this.sprite.setFrame(3);
                    break;
                }
                this.sprite.setFrame(4);
                break;
            }
            case 2: {
                // The tilt falls at twice phase 1's rate, so elapsed 70 takes off 10 degrees; the
                // last step is cut to reach 0, and the next call moves to phase 3.
                if (this.getAngle(2) - elapsed * 2 / 14 > 0) {
                    this.addAngle(2, -(elapsed * 2 / 14));
                }
                else if (this.getAngle(2) > 0) {
                    this.addAngle(2, -this.getAngle(2));
                }
                else {
                    this.flipPhase = 3;
                    break;
                }
                // Frames 5 to 8 follow the falling tilt, split at 112, 67 and 23.
                if (this.getAngle(2) > 112) {
                    this.sprite.setFrame(5);
                    break;
                }
                if (this.getAngle(2) > 67) {
                    this.sprite.setFrame(6);
                    break;
                }
                if (this.getAngle(2) > 23) {
                    this.sprite.setFrame(7);
                    break;
                }
                this.sprite.setFrame(8);
                break;
            }
            case 3: {
                // Resets the flip and frameLocked and picks the normal frame for the final angles
                // before returning true; every earlier call returns false.
                this.flipPhase = 0;
                this.frameLocked = 0;
                this.selectFrame();
                return true;
            }
        }
        return false;
    }
    
    // frame row from the tilt, column from the heading
    public final void selectFrame() {
        // Rows by tilt: 24 for 30..59, 32 for 60..90, 16 for 270..300, 8 for 301..330 and 0
        // otherwise. Columns 0 to 7 come from the heading in 45-degree sectors split at 22, 67,
        // 112, 157, 202, 247, 292 and 337. Example: tilt 45 with heading 90 gives 24 + 2 = 26.
        byte animation = 0;
        if (super.angles[2] >= 30 && super.angles[2] < 60) {
            animation = 24;
        }
        else if (super.angles[2] >= 60 && super.angles[2] <= 90) {
            animation = 32;
        }
        else if (super.angles[2] >= 270 && super.angles[2] <= 300) {
            animation = 16;
        }
        else if (super.angles[2] > 300 && super.angles[2] <= 330) {
            animation = 8;
        }
        if (super.angles[1] < 337 && super.angles[1] >= 22) {
            if (super.angles[1] >= 22 && super.angles[1] < 67) {
                ++animation;
            }
            else if (super.angles[1] >= 67 && super.angles[1] < 112) {
                animation += 2;
            }
            else if (super.angles[1] >= 112 && super.angles[1] < 157) {
                animation += 3;
            }
            else if (super.angles[1] >= 157 && super.angles[1] < 202) {
                animation += 4;
            }
            else if (super.angles[1] >= 202 && super.angles[1] < 247) {
                animation += 5;
            }
            else if (super.angles[1] >= 247 && super.angles[1] < 292) {
                animation += 6;
            }
            else if (super.angles[1] >= 292 && super.angles[1] < 337) {
                animation += 7;
            }
        }
        this.sprite.setAnimation(animation, true);
    }
    
    public final void adjustSpeed(final int change) {
        final int abs;
        // The change applies only if the new magnitude stays in 4..12: speed 10 with change 3
        // would give 13 and is refused, -4 is allowed, and a speed of 0 stays 0 unless the change
        // is 4 to 12 in size.
        if ((abs = Math.abs(super.speed + change)) >= 4 && abs <= 12) {
            super.speed += change;
        }
    }
    
    /**
     * Trail points follow the body using the delta that move() just computed, so move must run
     * first. The sprite animates only while frameLocked is 0.
     */
    public final void advance() {
        // At speed 0 nothing moves, delta keeps its last value and the sprite does not advance.
        if (super.speed != 0) {
            this.move();
            this.shiftTrailByDelta();
            if (this.frameLocked == 0) {
                this.sprite.advance();
            }
        }
    }
    
    public final void release() {
        super.release();
        // The base release runs first and nulls the position arrays and the sprite; the trail
        // arrays are freed after it.
        GameScreen.releaseNestedArrays(this.trail);
        this.trail = null;
        GameScreen.releaseNestedArrays(this.trailRadii);
        this.trailRadii = null;
    }
}
