/*
 * Lays out a gate's anchors, region strips and outline points around position, based on type and
 * size, then scores how a Turntable passes through them. The constructor sets position and type,
 * layout builds and rotates the geometry, and setPattern fills order; trackStroke and checkResult
 * need all three. A trackStroke call may advance orderStep along order, and it passes every
 * overlapping region to recordRegion, which fills regionIds and recordedTilts. checkResult
 * compares those with order and direction. reset clears step progress, resetCounters clears the
 * recording, and cooldown is set by checkResult and layout and counted down by registerManeuver.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Flight extends MovingObject
{
    /**
     * regionRadius is the radius around each region point in trackStroke, and anchorRadius the radius
     * around each anchor in claimAnchor. Both are shared by all gates.
     */
    public static int regionRadius = 10;
    public static int anchorRadius = 14;

    /**
     * Multiplies the region offsets in layout; nothing in this class assigns it, so it stays 1.
     */
    private int scale = 1;
    /**
     * Radius used by isTouching: around position for most types, around each anchor for type 3.
     * Layout sets it from size.
     */
    private int touchRadius;
    public byte type;
    public byte pattern;

    /**
     * trackStroke returns 0 at once when this is 0 or 2; the constructor starts it at 1.
     */
    public byte trackMode;

    /**
     * Anchor points built by layout: two for types 0 to 2, three for type 3, four for type 4, none
     * for type 5.
     */
    public int[][] anchors = null;
    /**
     * One flag per anchor, set by claimAnchor; only a new layout clears it.
     */
    private boolean[] claimed = null;
    public boolean passed = false;

    /**
     * regions[i] is one strip of 10 points from interpolate; layout first allocates larger arrays
     * and then replaces them with those results.
     */
    private int[][][] regions = null;
    /**
     * Region indices in the order trackStroke expects them, set by setPattern.
     */
    public byte[] order;
    private boolean[] regionDone = null;
    /**
     * Index in order of the next expected region; trackStroke advances it and reset sets it back
     * to 0.
     */
    private int orderStep = 0;
    /**
     * The angleAt(2) value stored for each recorded region, -1 for an empty slot; slot i pairs
     * with regionIds[i].
     */
    private int[] recordedTilts;
    private int tiltIndex = 0;

    /**
     * Region indices in the order recordRegion saw them, -1 when empty; its length caps how many
     * are recorded per stroke.
     */
    private int[] regionIds;
    /**
     * Number of filled entries in regionIds, always equal to tiltIndex because recordRegion and
     * resetCounters change both together.
     */
    private int recordedCount = 0;

    /**
     * Outline positions of the gate, rotated with the anchors; type 5 has only position.
     */
    public int[][] points;
    /**
     * Rotation passed to Trig.rotatePoint for all layout geometry.
     */
    public int angle = 0;

    /**
     * Value checkResult gives cooldown after each verdict for types other than 2 and 5; layout
     * also gives it for type 1.
     */
    private int holdTicks = 4;
    /**
     * Counted down by registerManeuver to -1. While it is 0 or more, recordRegion turns
     * out-of-range type 1 tilts into 0.
     */
    private int cooldown = 0;

    /**
     * Selects the tilt check in checkResult: 1 needs 60 to 90, 2 needs 270 to 310, 3 needs 0 to 40
     * or 320 to 360. Other values check no tilt.
     */
    public byte direction;

    /**
     * Keeps pos itself rather than a copy; anchors, regions and points stay null until layout
     * runs.
     */
    public Flight( byte gateType, int[] pos )
    {
        position = pos;

        trackMode = 1;

        type = gateType;
    }

    /**
     * Rebuilds all geometry and tracking arrays for the current type, which discards claimed
     * anchors, recorded ids and tilts. orderStep, recordedCount and tiltIndex are left as they
     * were.
     */
    public final void layout( int size, int rotateBy )
    {
        // Cleared for every type, then raised again below for type 1 only.
        cooldown = 0;

        angle = rotateBy;

        // Two anchors sit size apart along x: x 100 with size 40 gives 80 and 120. The two regions
        // run from 20 left of the first anchor to 20 right of the second, 8 * scale before and
        // behind in z.
        if( type == 0 || type == 2 || type == 1 )
        {
            // Type 1 starts with cooldown 4, so registerManeuver needs five calls to bring it to
            // -1 and end the zero-tilt fallback in recordRegion.
            if( type == 1 ) cooldown = holdTicks;
            int regionOffset = 8 * scale;
            touchRadius = size;
            anchors = new int[2][3]; //Positions of the two anchors
            regions = new int[2][20][3]; //Positions around the two anchors that activate them respectively
            regionDone = new boolean[]
            {   false, false
            }; //Regions already done (never set true)
            claimed = new boolean[]
            {   false, false
            }; //Register claimed anchors
            regionIds = new int[]
            {
                -1, -1
            };
            recordedTilts = new int[]
            {
                -1, -1
            };
            points = new int[][] //Positions around the gate
            {
                {   position[0], position[1], position[2]},
                {   position[0], position[1], position[2]}

            };
            anchors[0] = new int[]
            {
                position[0] - size / 2, position[1], position[2]
            };
            anchors[1] = new int[]
            {
                position[0] + size / 2, position[1], position[2]
            };
            //Generate regions:
            regions[0] = interpolate( new int[]
            {
                anchors[0][0] - 20, anchors[0][1], anchors[0][2] - regionOffset
            }, new int[]
                    {
                        anchors[1][0] + 20, anchors[1][1], anchors[1][2] - regionOffset
                    }, 10 );
            // Each strip gets 10 points from interpolate. With anchors at x 80 and 120 the strip
            // spans 60 to 140 with step 80 / 11 = 7, so the points run from 67 to 130 and stop
            // short of 140.
            regions[1] = interpolate( new int[]
            {
                anchors[0][0] - 20, anchors[0][1], anchors[0][2] + regionOffset
            }, new int[]
                    {
                        anchors[1][0] + 20, anchors[1][1], anchors[1][2] + regionOffset
                    }, 10 );
        }
        else if( type == 3 )
        {
            int regionOffset = 8 * scale;
            int pointOffset = 100 * scale;
            // Three anchors sit along z, size / 2 apart. touchRadius is the per-anchor isTouching
            // radius: size 70 gives 40. Regions 0 and 1 flank the first gap, and regions 2 and 3
            // the second.
            touchRadius = size * 4 / 7;
            anchors = new int[3][3];
            regions = new int[4][40][3];
            regionDone = new boolean[]
            {   false, false, false, false
            };
            claimed = new boolean[]
            {   false, false, false
            };
            regionIds = new int[]
            {
                -1, -1, -1
            };
            recordedTilts = new int[]
            {
                -1, -1, -1
            };
            anchors[0] = new int[]
            {   position[0], position[1], position[2] - size / 2};
            anchors[1] = new int[]
            {   position[0], position[1], position[2]};
            anchors[2] = new int[]
            {   position[0], position[1], position[2] + size / 2};
            // Region 0 runs in z from anchor 0 to anchor 1, regionOffset to the left in x. With
            // position z 0 and size 70 the anchors sit at z -35, 0 and 35, the step is 35 / 11 =
            // 3, and the points run from z -32 to -5.
            regions[0] = interpolate( new int[]
            {
                anchors[0][0] - regionOffset, anchors[0][1], anchors[0][2]
            }, new int[]
                    {
                        anchors[0][0] - regionOffset, anchors[0][1], anchors[1][2]
                    }, 10 );
            regions[1] = interpolate( new int[]
            {
                anchors[0][0] + regionOffset, anchors[0][1], anchors[0][2]
            }, new int[]
                    {
                        anchors[0][0] + regionOffset, anchors[0][1], anchors[1][2]
                    }, 10 );

            regions[2] = interpolate( new int[]
            {
                anchors[1][0] - regionOffset, anchors[1][1], anchors[1][2]
            }, new int[]
                    {
                        anchors[1][0] - regionOffset, anchors[1][1], anchors[2][2]
                    }, 10 );
            regions[3] = interpolate( new int[]
            {
                anchors[1][0] + regionOffset, anchors[1][1], anchors[1][2]
            }, new int[]
                    {
                        anchors[1][0] + regionOffset, anchors[1][1], anchors[2][2]
                    }, 10 );
            // Each anchor gets two outline points, placed 50 (half of pointOffset) either side of
            // it in x before rotation.
            points = new int[][] //Positions around the gate
            {
                {   anchors[0][0] - pointOffset / 2, anchors[0][1], anchors[0][2]},
                {   anchors[0][0] + pointOffset / 2, anchors[0][1], anchors[0][2]},
                {   anchors[1][0] - pointOffset / 2, anchors[1][1], anchors[1][2]},
                {   anchors[1][0] + pointOffset / 2, anchors[1][1], anchors[1][2]},
                {   anchors[2][0] - pointOffset / 2, anchors[2][1], anchors[2][2]},
                {   anchors[2][0] + pointOffset / 2, anchors[2][1], anchors[2][2]}

            };
        }
        else if( type == 4 )
        {
            int regionOverhang = 10 * scale;
            int regionOffset = 5 * scale;
            // The anchors form the corners of a square of side size, and each region runs just
            // outside one side. size 40 gives touchRadius 50. regionIds holds two entries, so only two
            // regions are recorded per stroke.
            touchRadius = size + size / 4;
            anchors = new int[4][3];
            regions = new int[4][40][3];
            regionDone = new boolean[]
            {   false, false, false, false
            };
            claimed = new boolean[]
            {   false, false, false, false
            };
            regionIds = new int[]
            {
                -1, -1
            };
            recordedTilts = new int[]
            {
                -1, -1
            };
            anchors[0] = new int[]
            {   position[0] - size / 2, position[1], position[2] - size / 2};
            anchors[1] = new int[]
            {   position[0] + size / 2, position[1], position[2] - size / 2};
            anchors[2] = new int[]
            {   position[0] + size / 2, position[1], position[2] + size / 2};
            anchors[3] = new int[]
            {   position[0] - size / 2, position[1], position[2] + size / 2};
            // With position at x 0, z 0 and size 40, the corners in x and z are (-20, -20), (20,
            // -20), (20, 20) and (-20, 20). Region 0 runs x -30 to 30 at z -25 with step 60 / 11 =
            // 5, giving x -25 to 20.
            regions[0] = interpolate( new int[]
            {
                anchors[0][0] - regionOverhang, anchors[0][1], anchors[0][2] - regionOffset
            }, new int[]
                    {
                        anchors[1][0] + regionOverhang, anchors[1][1], anchors[1][2] - regionOffset
                    }, 10 );
            regions[1] = interpolate( new int[]
            {
                anchors[1][0] + regionOffset, anchors[1][1], anchors[1][2] - regionOverhang
            }, new int[]
                    {
                        anchors[2][0] + regionOffset, anchors[2][1], anchors[2][2] + regionOverhang
                    }, 10 );
            // Here, and for region 3, from lies at the larger coordinate, so interpolate starts at
            // to and steps upward. The points are the same as with the ends swapped.
            regions[2] = interpolate( new int[]
            {
                anchors[2][0] + regionOverhang, anchors[2][1], anchors[2][2] + regionOffset
            }, new int[]
                    {
                        anchors[3][0] - regionOverhang, anchors[3][1], anchors[3][2] + regionOffset
                    }, 10 );
            regions[3] = interpolate( new int[]
            {
                anchors[3][0] - regionOffset, anchors[3][1], anchors[3][2] + regionOverhang
            }, new int[]
                    {
                        anchors[0][0] - regionOffset, anchors[0][1], anchors[0][2] - regionOverhang
                    }, 10 );
            points = new int[][] //Positions around the gate
            {
                {   position[0], anchors[0][1], anchors[0][2]}, //Top
                {   anchors[1][0], anchors[1][1], position[2]}, //Right
                {   position[0], anchors[2][1], anchors[2][2]}, //Bottom
                {   anchors[3][0], anchors[3][1], position[2]} //Left

            };
        }
        else if( type == 5 )
        {
            // Type 5 is a single point with no anchors or regions. trackStroke, checkResult, reset
            // and resetCounters return before touching its null tracking arrays, claimAnchor finds
            // nothing and drawAt draws nothing.
            touchRadius = size;
            anchors = new int[0][3];
            regions = null;
            regionDone = null;
            claimed = null;
            regionIds = null;
            recordedTilts = null;
            points = new int[][] //Positions around the gate
            {
                {   position[0], position[1], position[2]}
            };
        }
        // With no anchors there is nothing to rotate and regions may be null, so the rotation
        // loops below are skipped.
        if( anchors == null || anchors.length == 0 )return;

        //Rotate:
        for( int i = 0; i < anchors.length; i++ )
        {
            // All geometry is built axis-aligned around position, the only case interpolate
            // handles, and only then passed through Trig.rotatePoint with position and angle.
            anchors[i] =
                    Trig.rotatePoint( position, anchors[i], angle );
        }

        for( int i = 0; i < regions.length; i++ )
        {
            for( int j = 0; j < regions[i].length; j++ )
            {
                regions[i][j] =
                        Trig.rotatePoint( position, regions[i][j], angle );
            }
        }

        for( int i = 0; i < points.length; i++ )
        {
            points[i] =
                    Trig.rotatePoint( position, points[i], angle );
        }
    } ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Any pattern outside 0 to 9 gives {0}. Indices at or above regions.length can never be
     * matched. checkResult reads order[i] for every i below regionIds.length, so order needs at
     * least two entries for types 0, 1 and 4 and three for type 3.
     */
    public final void setPattern( byte pattern )
    {
        this.pattern = pattern;
        if( pattern == 0 )
            order = new byte[]
            {   0, 1};
        else if( pattern == 1 )
            order = new byte[]
            {   1, 0};
        else if( pattern == 6 )
            order = new byte[]
            {   0, 1, 3};
        else if( pattern == 7 )
            order = new byte[]
            {   1, 0, 2};
        else if( pattern == 8 )
            order = new byte[]
            {   2, 3, 1};
        else if( pattern == 9 )
            order = new byte[]
            {   3, 2, 0};
        else if( pattern == 2 )
            order = new byte[]
            {   0, 2};
        else if( pattern == 3 )
            order = new byte[]
            {   2, 0};
        else if( pattern == 4 )
            order = new byte[]
            {   1, 3};
        else if( pattern == 5 )
            order = new byte[]
            {   3, 1};
        else order = new byte[]
            {   0};
    } //////////////////////////////////////////////////////////////////////////////////////////////////

    //Interpolates basically only
    private int[][] interpolate( int[] from, int[] to, int count )
    {
        // Returns count points strictly between the ends, spaced |end - start| / (count + 1),
        // always running up from the lower end. From 0 to 110 with count 10 the step is 10, giving
        // 10 to 100. Ends that differ in both x and z, or in neither, give count copies of
        // from.
        int[][] points = new int[count][3];
        int fromCoord = 0;
        int toCoord = 0;
        int[] current = new int[3];
        int dim=0; //0-z 1-x
        // Only an end pair that differs in exactly one of x and z is stepped; every call in layout
        // passes such a pair because it runs before rotation.
        if( from[0] != to[0] && from[2] == to[2] )
        {
            fromCoord = from[0];
            toCoord = to[0];
            dim = 1;
        }
        else if( from[0] == to[0] && from[2] != to[2] )
        {
            fromCoord = from[2];
            toCoord = to[2];
            dim = 0;
        }
        int step = Math.abs( fromCoord - toCoord ) / ( count + 1 );
        // Starting at the lower end lets both loops add a non-negative step, whichever order the
        // ends came in.
        if( fromCoord > toCoord )
        {
            current[0] = to[0];
            current[1] = to[1];
            current[2] = to[2];
        }
        else
        {
            current[0] = from[0];
            current[1] = from[1];
            current[2] = from[2];
        }
        if (dim == 0 )
        {
            for( int i = 0; i < count; i++ )
            {
                current[2] += step;
                // Each point gets its own array because current keeps changing; storing current
                // itself would make every entry share one array.
                points[i] = new int[]
                {   current[0], current[1], current[2] };
            }
        }
        else
        {
            for( int i = 0; i < count; i++ )
            {
                current[0] += step;
                points[i] = new int[]
                {   current[0], current[1], current[2] };
            }
        }
        return points;
    } ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Draws one marker per anchor, shifted by the translation in x and z; y is not used, and type
     * 5 draws nothing.
     */
    public final void drawAt( Graphics g, int xTranslate, int zTranslate )
    {
        for( int i = 0; i < anchors.length; i++ )
        {
            drawAbsolute( g, anchors[i][0] - xTranslate, anchors[i][2] - zTranslate );
        }
    }

    //Hit detection
    public final int claimAnchor( Turntable t )
    {
        // Claims the first unused anchor whose anchorRadius circle overlaps the turntable center, trying
        // each trail radius in turn. A claimed anchor is not returned again until layout builds a
        // new claimed array. Returns -1 when nothing overlaps.
        int[][] points = t.trail;
        // The trail's points are read only for their count, so radii needs at least as many
        // entries as the trail.
        int[] radii = t.trailRadii;
        int[] pos = new int[]
        {   0, 0, 0}; //Will not contain yDist data
        for( int j = 0; j < points.length; j++ )
        {
            for( int i = 0; i < anchors.length; i++ )
            {
                pos[0] = anchors[i][0];
                pos[2] = anchors[i][2];
                if( !claimed[i] )
                {
                    if( Trig.circlesOverlap( pos, anchorRadius, t.position, radii[j] ) )
                    {
                        claimed[i] = true;
                        // Returning on the first hit claims at most one anchor per call. The
                        // smaller trail index wins first, then the lower anchor index.
                        return i;
                    }
                }
            }
        }
                return -1;
    }

    public final boolean isTouching( Turntable t )
    {
        int[][] points = t.trail;
        int[] radii = t.trailRadii;
        // Type 3 tests every anchor with radius touchRadius against every trail point. Other types
        // test only position.
        if( type == 3 )
        {
            for( int j = 0; j < points.length; j++ )
                for( int i = 0; i < anchors.length; i++ )
                {
                    if( Trig.circlesOverlap( anchors[i], touchRadius, points[j], radii[j] ) )
                    {
                        return true;
                    }
                }
        }
        else
        {
            for( int j = 0; j < points.length; j++ )
            {
                // Unlike claimAnchor, each trail point is tested at its own position with its own
                // radius.
                if( Trig.circlesOverlap( position, touchRadius, points[j], radii[j] ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    //Tell if player had followed the path correctly
    //0-Turntable not inside area
    //1-No region reached in order on this check
    //3-Turntable moved in order
    //4-Player finished correctly
    public final byte trackStroke( Turntable t )
    {
        // At most one step is counted per call: the first overlapping region that matches
        // order[orderStep] returns at once. Out-of-order regions are still recorded for checkResult.
        // Only the first trail radius is used.
        if( trackMode == 0 )return 0;
        int[] radii = t.trailRadii;
        // Modes 0 and 2 return 0 before scanning, as does type 5, whose regions are null.
        if( trackMode == 2 ) return 0;

        if( type == 5 ) return 0;

        for( int j = 0; j < regions.length; j++ )
        {
            // Once orderStep reaches order.length no strip is scanned, so after a 4 each later
            // call records nothing and returns 1.
            if( orderStep < order.length && !regionDone[j] )
            {
                for( int i = 0; i < regions[j].length; i++ )
                {
                    if( Trig.circlesOverlap( regions[j][i],
                            regionRadius, t.position, radii[0] ) )
                    {
                        // Runs for every overlapping point, possibly many times per call.
                        // recordRegion drops an id equal to the last one recorded, so lingering in
                        // one strip records it once.
                        recordRegion( j, t );

                        // A region that is not the expected one is recorded, and the scan goes on,
                        // so a later strip can still match in the same call.
                        if( order[orderStep] == j )
                        {
                            //Correct
                            orderStep++;
                            // With order {0, 1}, crossing region 0 returns 3 and region 1
                            // then returns 4.
                            if( orderStep == order.length )
                            {
                                return 4;
                                //Finished successfully
                            }
                            else
                            {
                                return 3;
                                //Turned in order
                            }
                        }
                    }
                }
            }
        }
        // Returns 0 if no step has been made since reset, otherwise 1, which includes every call
        // after the sequence finished.
        if( orderStep == 0 )
        {
            //Not in proximity of regions
            return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Restarts the order sequence only; recorded ids and tilts stay until resetCounters, and
     * claimed anchors until layout.
     */
    public final void reset()
    {
        orderStep = 0;
        if( regionDone == null ) return;
        for( int i = 0; i < regionDone.length; i++ )
            regionDone[i] = false;
    } //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stops at -1, so from 4 five calls end the countdown and further calls change nothing.
     */
    public final void registerManeuver()
    {
        if( cooldown >= 0 )cooldown--;
    }

    //Record angles per region
    private void recordRegion( int id, Turntable t )
    {
        // The first entry is stored without a duplicate check; each stored id advances
        // recordedCount and tiltIndex together.
        if( recordedCount == 0 )
        {
            regionIds[recordedCount] = id;

            if( type == 1 )
            {
                // Type 1 keeps tilts from 0 to 40 or 320 to 360. Any other tilt except 90 becomes
                // 0 while cooldown is 0 or more; otherwise the slot keeps its old value. For
                // example, 350 is stored, 100 with cooldown 2 gives 0, and 100 after cooldown
                // reached -1 leaves -1.
                if( t.angleAt( 2 ) <= 40 && t.angleAt( 2 ) >= 0
                        || t.angleAt( 2 ) >= 320 && t.angleAt( 2 ) <= 360 )
                    recordedTilts[tiltIndex] = t.angleAt( 2 );
                else if( cooldown >= 0 && t.angleAt( 2 ) != 90 )
                    recordedTilts[tiltIndex] = 0;
            }
            else
                recordedTilts[tiltIndex] = t.angleAt( 2 );

            recordedCount++;
            tiltIndex++;
            return;
        }

        // Once regionIds is full, every further id is ignored until resetCounters; only the first
        // ids that fit count, each differing from the one before.
        if( recordedCount < regionIds.length )
        {
            if( regionIds[recordedCount - 1] == id && id != -1 )return;
            regionIds[recordedCount] = id;
            recordedCount++;

            if( type == 1 )
            {
                // Same rule as for the first entry, except that a tilt of 90 also becomes 0 here
                // while cooldown is 0 or more.
                if( t.angleAt( 2 ) <= 40 && t.angleAt( 2 ) >= 0
                        || t.angleAt( 2 ) >= 320 && t.angleAt( 2 ) <= 360 )
                    recordedTilts[tiltIndex] = t.angleAt( 2 );
                else if( cooldown >= 0 )
                    recordedTilts[tiltIndex] = 0;
            }
            else
                recordedTilts[tiltIndex] = t.angleAt( 2 );

            tiltIndex++;
        }
    }

    //Check results
    public final int checkResult( Turntable t )
    {
        // Returns 4 for success, 5 for a wrong or short sequence, 9 for a tilt outside the range
        // of direction 1 or 2, 8 for direction 3, and 0 for type 5. Type 2 checks only the last
        // tilt slot and ignores sequence and cooldown. With direction 1, a tilt of 75 gives 4,
        // while 100 or an unfilled -1 gives 9.
        if( type == 2 )
        {
            if( direction == 1 &&
                    ( recordedTilts[recordedTilts.length-1] < 60 ||
                    recordedTilts[recordedTilts.length-1] > 90 ) ||
                    direction == 2 &&
                    ( recordedTilts[recordedTilts.length-1] < 270 ||
                    recordedTilts[recordedTilts.length-1] > 310 ) )
            {
                return 9;
            }
            return 4;
        }
        if( type == 5 )
        {
            return 0;
        }
        // Fewer recorded ids than slots counts as a wrong sequence at the final return. Every
        // verdict from here on restarts cooldown at holdTicks.
        if( recordedCount >= regionIds.length )
        {
            //Sequence:
            for( int i = 0; i < regionIds.length; i++ )
            {
                // The first differing slot decides: with order {1, 0} and recorded {0, 1}, slot 0
                // already gives 5.
                if( regionIds[i] != order[i] )
                {
                    cooldown = holdTicks;
                    return 5;
                    //WRONG SEQUENCE
                }
                else
                {
                    if( direction == 1 &&
                            ( recordedTilts[i] < 60 ||
                            recordedTilts[i] > 90 ) ||
                            direction == 2 &&
                            ( recordedTilts[i] < 270 ||
                            recordedTilts[i] > 310 ) )
                    {
                        //WRONG DIRECTION
                        cooldown = holdTicks;
                        return 9;
                    }
                    // An unfilled slot of -1 is outside both ranges, so direction 3 returns 8 for
                    // it.
                    if( direction == 3 )
                    {
                        if( ( recordedTilts[i] > 40 || recordedTilts[i] < 0 )
                                && ( recordedTilts[i] < 320 || recordedTilts[i] > 360 ) )
                        {
                            //WRONG DIRECTION
                            cooldown = holdTicks;
                            return 8;
                        }
                    }
                }
            }
            //GOOD SEQUENCE
            cooldown = holdTicks;
            return 4;
        }
                //WRONG SEQUENCE
                cooldown = holdTicks;
                return 5;
    }

    /**
     * Clears the recording that checkResult reads; reset clears step progress separately. Type 5
     * and a released Flight have no arrays, hence the null check.
     */
    public final void resetCounters()
    {
        recordedCount = 0;
        tiltIndex = 0;
        if( regionIds == null || recordedTilts == null )return;
        for( int i = 0; i < regionIds.length; i++ )
            regionIds[i] = -1;
        for( int i = 0; i < recordedTilts.length; i++ )
            recordedTilts[i] = -1;
    }

    /**
     * Drops the geometry and tracking arrays and then MovingObject's state; layout and setPattern
     * must run again before this Flight tracks anything.
     */
    public final void release()
    {
        GameScreen.releaseNestedArrays( anchors );
        if( anchors != null )
            claimed = null;
        anchors = null;
        regions = null;
        order = null;
        regionDone = null;
        recordedTilts = null;
        regionIds = null;
        super.release();
    }
}
