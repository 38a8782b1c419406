/*
 * Declares only public static final int arrays, with no methods and no setup logic. The values
 * fall into two bands, a lower one near 16.8 million and an upper one near 2.13 billion. Within
 * each array the values ascend, so any array that mixes bands lists its lower-band values first.
 * The final modifier fixes each reference but not the elements, so a write through any field
 * changes that table for every reader. Many values appear in several arrays, and each array
 * literal holds its own copy.
 */
package app.common;

public final class ResourceIds {

    /**
     * Has 29 values, all upper-band; five of them, 2130968636, 2130968642, 2130968929, 2130969241
     * and 2130969329, also appear in styleableDivider.
     */
    public static final int[] styleableMain = new int[] {
            2130968636,
            2130968642,
            2130968643,
            2130968777,
            2130968778,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
            2130968818,
            2130968827,
            2130968828,
            2130968849,
            2130968929,
            2130968935,
            2130968941,
            2130968942,
            2130968944,
            2130968956,
            2130968968,
            2130969067,
            2130969132,
            2130969158,
            2130969164,
            2130969165,
            2130969238,
            2130969241,
            2130969318,
            2130969329
    };
    /**
     * A one-element array whose only value, 16842931, also opens styleableSeekBar.
     */
    public static final int[] styleableIconTint = new int[] {
            16842931
    };
    /**
     * Also a single value, 16843071, which occurs in no other array here.
     */
    public static final int[] styleableIconSize = new int[] {
            16843071
    };
    /**
     * Has six values; only 2130968737 is absent from styleableMain.
     */
    public static final int[] styleableDivider = new int[] {
            2130968636,
            2130968642,
            2130968737,
            2130968929,
            2130969241,
            2130969329
    };
    /**
     * Its first value, 16842994, is also the second value of styleableGridLayout.
     */
    public static final int[] styleableFontFamily = new int[] {
            16842994,
            2130968678,
            2130968679,
            2130969055,
            2130969056,
            2130969129,
            2130969210,
            2130969211
    };
    /**
     * All six values are lower-band; 16843156 also appears in styleableMenu and
     * styleableActionBar.
     */
    public static final int[] styleableTextAppearance = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * The second value, 16843161, also opens styleableRatingBar, and 16842960 recurs in
     * styleableMenu, styleableActionBar and styleableGridLayout.
     */
    public static final int[] styleableLayoutMargins = new int[] {
            16842960,
            16843161
    };
    public static final int[] styleableRatingBar = new int[] {
            16843161,
            16843849,
            16843850,
            16843851
    };
    public static final int[] styleableSwitch = new int[] {
            16843033,
            2130969224,
            2130969316,
            2130969317
    };
    /**
     * Its lower-band value 16843074 also appears in styleableGradient.
     */
    public static final int[] styleableTabLayout = new int[] {
            16843074,
            2130969313,
            2130969314,
            2130969315
    };
    /**
     * All seven values are lower-band; 16842804 also opens styleableCardView.
     */
    public static final int[] styleableToolbar = new int[] {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    /**
     * The values 2130968905, 2130968915, 2130969275 and 2130969302 here also form the last four
     * entries of styleableBorder.
     */
    public static final int[] styleableCardView = new int[] {
            16842804,
            2130968631,
            2130968632,
            2130968633,
            2130968634,
            2130968635,
            2130968835,
            2130968836,
            2130968837,
            2130968838,
            2130968840,
            2130968841,
            2130968902,
            2130968905,
            2130968915,
            2130968977,
            2130969047,
            2130969275,
            2130969302
    };
    /**
     * This is the longest table, with 125 values, two of them lower-band. It ends with 2130969378,
     * the largest value in the class, which still fits well under Integer.MAX_VALUE. 16842926 also
     * opens styleableCompoundButton, and 2130968941 is in styleableMain.
     */
    public static final int[] styleableRecyclerView = new int[] {
            16842839,
            16842926,
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968590,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968610,
            2130968611,
            2130968612,
            2130968613,
            2130968614,
            2130968630,
            2130968656,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968675,
            2130968681,
            2130968682,
            2130968701,
            2130968706,
            2130968743,
            2130968744,
            2130968745,
            2130968746,
            2130968747,
            2130968748,
            2130968749,
            2130968761,
            2130968762,
            2130968768,
            2130968790,
            2130968824,
            2130968825,
            2130968826,
            2130968829,
            2130968831,
            2130968843,
            2130968844,
            2130968846,
            2130968847,
            2130968848,
            2130968941,
            2130968955,
            2130969051,
            2130969052,
            2130969053,
            2130969054,
            2130969057,
            2130969058,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969065,
            2130969143,
            2130969144,
            2130969145,
            2130969157,
            2130969159,
            2130969168,
            2130969170,
            2130969171,
            2130969172,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969221,
            2130969222,
            2130969245,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
            2130969291,
            2130969292,
            2130969293,
            2130969294,
            2130969298,
            2130969299,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969356,
            2130969369,
            2130969370,
            2130969371,
            2130969372,
            2130969373,
            2130969374,
            2130969375,
            2130969376,
            2130969377,
            2130969378
    };
    /**
     * A single value that occurs in no other array here.
     */
    public static final int[] styleablePreference = new int[] {
            2130968618
    };
    public static final int[] styleableProgress = new int[] {
            16843015,
            2130968676,
            2130968683,
            2130968684
    };
    public static final int[] styleableSpinner = new int[] {
            2130968627,
            2130968628,
            2130968646,
            2130968742,
            2130968839,
            2130968925,
            2130969220,
            2130969309
    };
    /**
     * 16842927 also opens styleableShape, and 2130968828 is in styleableMain.
     */
    public static final int[] styleableSearchView = new int[] {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968828,
            2130968830,
            2130969078,
            2130969206
    };
    public static final int[] styleableSeekBar = new int[] {
            16842931,
            16842996,
            16842997,
            16843137
    };
    public static final int[] styleableTextInput = new int[] {
            16843436,
            16843437
    };
    /**
     * All six values are lower-band, and each of them except 16843232 also occurs in
     * styleableActionBar.
     */
    public static final int[] styleableMenu = new int[] {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
    /**
     * Has 23 values: 13 lower-band values followed by 10 upper-band values.
     */
    public static final int[] styleableActionBar = new int[] {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968589,
            2130968607,
            2130968609,
            2130968620,
            2130968776,
            2130968950,
            2130968951,
            2130969134,
            2130969205,
            2130969335
    };
    /**
     * Has nine values: seven lower-band ones, 16842926 and then 16843052 to 16843057 in sequence,
     * followed by two upper-band ones.
     */
    public static final int[] styleableCompoundButton = new int[] {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969161,
            2130969236
    };
    /**
     * 16843126 also appears in styleableAnimation.
     */
    public static final int[] styleableChipGroup = new int[] {
            16843126,
            16843465,
            2130969137
    };
    public static final int[] styleableBadge = new int[] {
            2130969138,
            2130969141
    };
    /**
     * Has 17 values; 16842970 also appears in styleableAppBar.
     */
    public static final int[] styleableNavigation = new int[] {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968730,
            2130968769,
            2130968820,
            2130968927,
            2130968952,
            2130968982,
            2130969166,
            2130969167,
            2130969192,
            2130969193,
            2130969237,
            2130969242,
            2130969357
    };
    /**
     * Its last value, 2130969158, also appears in styleableMain and styleableShape.
     */
    public static final int[] styleableAnimation = new int[] {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969158
    };
    public static final int[] styleableGradient = new int[] {
            16843044,
            16843045,
            16843074,
            2130969209,
            2130969223,
            2130969243,
            2130969244,
            2130969246,
            2130969310,
            2130969311,
            2130969312,
            2130969339,
            2130969340,
            2130969341
    };
    /**
     * Opens with lower-band values running from 16842901 to 16842907, with 16842905 left out.
     */
    public static final int[] styleableBorder = new int[] {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            2130968905,
            2130968915,
            2130969275,
            2130969302
    };
    /**
     * Has 29 values, like styleableMain, and shares ten with it: 2130968777 to 2130968782,
     * 2130969067, 2130969158, 2130969238 and 2130969318.
     */
    public static final int[] styleableShape = new int[] {
            16842927,
            16843072,
            2130968677,
            2130968738,
            2130968739,
            2130968777,
            2130968778,
            2130968779,
            2130968780,
            2130968781,
            2130968782,
            2130969067,
            2130969068,
            2130969075,
            2130969130,
            2130969131,
            2130969158,
            2130969238,
            2130969239,
            2130969240,
            2130969318,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324,
            2130969325,
            2130969327,
            2130969328
    };
    /**
     * Its first value, 16842752, is the smallest in any array here.
     */
    public static final int[] styleableAppBar = new int[] {
            16842752,
            16842970,
            2130969139,
            2130969140,
            2130969308
    };
    /**
     * Has one lower-band value followed by two upper-band values.
     */
    public static final int[] styleableImageView = new int[] {
            16842964,
            2130968644,
            2130968645
    };
    /**
     * All values are lower-band; 16842960 and 16842994 occur in other arrays, while 16842995
     * occurs in none.
     */
    public static final int[] styleableGridLayout = new int[] {
            16842960,
            16842994,
            16842995
    };
}
