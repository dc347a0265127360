/*
 * Maps each DLink radio type to one of six fixed pairs of integer code lists, one full and one
 * limited pair per radio family. The lists are built once in static fields and the same instances
 * go to every caller. The second get method turns a CollectionSize into the boolean used by the
 * first.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.e2e.pulsenet.common.model.dlink.CollectionSize;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;

public class CollectionDefinitionFactory {
    
    /**
     * Full definition shared by the X710, X790 and X810 radios. The first array is the perf list
     * and the second the config list.
     */
    private static final CollectionDefinition X7X0_DEFS = 
        new DefaultCD(
            new int[] {98,100,99,97,80,92,2359},
            new int[] {52,101,98,102,103,100,107,99,512,304,97,305,306,307,80,120,50,288,92,289,290,291,51,2336,2340,2481,336,352,95,1987,2033,2152,2280,2034 });
    
    /**
     * Limited variant for the same radios: the perf list matches the full one and the config list
     * is shorter.
     */
    private static final CollectionDefinition X7X0_DEFS_LIMITED = 
            new DefaultCD(
                new int[] {98,100,99,97,80,92,2359},
                new int[] {98, 50, 288, 289, 290, 100, 291, 51, 99, 2336, 97, 2340, 2481, 80, 52, 92, 101, 102, 103, 120, 336, 352, 1987, 2152, 2280});
    
    /**
     * Full definition for TRANSNET radios, in the same perf-then-config argument order.
     */
    private static final CollectionDefinition TRANSNET_DEFS = 
        new DefaultCD(
            new int[] {98,100,80,92,1296},
            new int[] {1270,52,101,102,103,512,307,120,50,288,51,1262,1264,1273,1256,1272,336,352 });
    
    /**
     * Limited TRANSNET variant, with one fewer perf code than the full definition.
     */
    private static final CollectionDefinition TRANSNET_DEFS_LIMITED = 
            new DefaultCD(
                new int[] {98,100,80,92},
                new int[] {1270,52,101,102,103,120,50,288,51,1262,1264,1273,1256,1272,336,352 });

    
    private static final CollectionDefinition SD_DEFS = 
        new DefaultCD(
            new int[] {97,98,99,100,80,92,2032,2359}, 
            new int[] {99,100,80,92,52,101,102,103,107,512,304,98,305,306,307,308,320,120,50,288,289,97,290,291,51,2336,2340,2360,2481,336,2313,2314,2032,2304,2538});
    
    /**
     * Limited SD variant: the same perf codes as SD_DEFS with a shorter config list.
     */
    private static final CollectionDefinition SD_DEFS_LIMITED = 
            new DefaultCD(
                new int[] {97,98,99,100,80,92,2032,2359}, 
                new int[] {99,100,80,92,52,101,102,103,120,107,98,50,288,289,290,291,97,51,2336,2340,2481,336,2313,2314,2032,2304,2538});


    /**
     * Returns the Collection Definition for a specific radio type, 
     * or null when none is defined for it.
     */
    
    public static CollectionDefinition get(DLinkRadioType radio, boolean isLimited) {
        // Switching on a null radio throws NullPointerException before any case is checked.
        switch (radio) {
            case X710:
            case X790:
            case X810:
                return isLimited ? X7X0_DEFS_LIMITED : X7X0_DEFS;
            case TRANSNET:
                return isLimited ? TRANSNET_DEFS_LIMITED : TRANSNET_DEFS;
            case SD:
                return isLimited ? SD_DEFS_LIMITED : SD_DEFS;
            // Radio types not listed above get null, so callers must check the result.
            default:
                return null;
        }
    }
    
    /**
     * Returns the limited definition when the collection size is LIMITED, the full one otherwise.
     */
    public static CollectionDefinition get (DLinkRadioType radio, CollectionSize collectionSize) {
        // Only LIMITED selects the limited lists, so a null collectionSize gets the full
        // definition.
        return get(radio, collectionSize == CollectionSize.LIMITED);
    }
}
