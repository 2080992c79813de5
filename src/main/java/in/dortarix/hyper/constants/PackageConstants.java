/*
 * Groups six fixed public int constants in a final class; as compile-time constants, their values
 * are inlined wherever other code reads them.
 */
package in.dortarix.hyper.constants;

public final class PackageConstants {

    public static final int CONSTANT_1 = 1343921264;
    public static final int CONSTANT_2 = 814466400;
    public static final int CONSTANT_3 = 1894205932;
    public static final int CONSTANT_4 = -1017936328;
    public static final int CONSTANT_5 = 673263048;
    public static final int CONSTANT_6 = -803592504;

}
