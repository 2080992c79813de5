package in.dortarix.hypercheckoutlite;

/**
 * Public string resource ids of this library.
 */
public final class HyperResourceIds {

    private HyperResourceIds() {}

    public static final class string {
        private string() {}
        /**
         * These fields are not final, so callers read the value at runtime instead of inlining a
         * constant.
         */
        public static int hyper_checkout_lite_build_version = R.string.hyper_checkout_lite_build_version;
        public static int hyper_checkout_lite_version = R.string.hyper_checkout_lite_version;
    }

}
