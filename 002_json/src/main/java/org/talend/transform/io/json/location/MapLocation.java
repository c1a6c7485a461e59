/*
 * Holds where one map entry's key and value start and end in the JSON text, each as a [line,
 * column] pair. Row 0 of each array is the start and row 1 the end; getters return 0 until the
 * matching setter has run.
 */
package org.talend.transform.io.json.location;

public class MapLocation {

    private int[][] keyLoc = new int[2][2];

    private int[][] valueLoc = new int[2][2];

    public int getKeyLineStart() {
        return keyLoc[0][0];
    }

    public int getKeyColStart() {
        return keyLoc[0][1];
    }

    /**
     * 
     * @param pos : [line, column]
     * @return this
     */
    public MapLocation setKeyStartLocation(int[] pos) {
        // The given array is stored itself, not copied, so later changes to it show up here; a pos
        // shorter than two makes the column getter throw.
        keyLoc[0] = pos;
        return this;
    }

    public int getKeyLineEnd() {
        return keyLoc[1][0];
    }

    public int getKeyColEnd() {
        return keyLoc[1][1];
    }

    /**
     * 
     * @param pos : [line, column]
     * @return this
     */
    public MapLocation setKeyEndLocation(int[] pos) {
        keyLoc[1] = pos;
        return this;
    }

    public int getValueLineStart() {
        return valueLoc[0][0];
    }

    public int getValueColStart() {
        return valueLoc[0][1];
    }

    /**
     * 
     * @param pos : [line, column]
     * @return this
     */
    public MapLocation setValueStartLocation(int[] pos) {
        valueLoc[0] = pos;
        return this;
    }

    public int getValueLineEnd() {
        return valueLoc[1][0];
    }

    public int getValueColEnd() {
        return valueLoc[1][1];
    }

    /**
     * 
     * @param pos : [line, column]
     * @return this
     */
    public MapLocation setValueEndLocation(int[] pos) {
        valueLoc[1] = pos;
        return this;
    }

}
