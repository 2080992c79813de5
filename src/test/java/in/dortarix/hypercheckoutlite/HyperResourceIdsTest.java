/*
 * Checks under Robolectric that the ids in HyperResourceIds.string resolve, through the
 * application context, to this library's own version strings: "1.0.0" for the version and "1" for
 * the build.
 */
package in.dortarix.hypercheckoutlite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyperResourceIdsTest {
    @Test
    public void stringIdsResolveToThisLibrarysStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0.0", context.getString(HyperResourceIds.string.hyper_checkout_lite_version));
        assertEquals("1", context.getString(HyperResourceIds.string.hyper_checkout_lite_build_version));
    }
}
