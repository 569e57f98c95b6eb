/*
 * Holds three public constant int arrays, with three, one and six values, and no logic of its own.
 */
package com.dordaren.msmconectado;

public final class ResourceIdGroups {

    public static final int[] firstGroupIds = new int[] {
        2130903209, 2130903210, 2130903211
    };

    public static final int[] secondGroupIds = new int[] {
        2130903128
    };

    public static final int[] thirdGroupIds = new int[] {
        2130903126, 2130903127, 2130903129, 2130903130, 2130903310, 2130903311
    };
}
