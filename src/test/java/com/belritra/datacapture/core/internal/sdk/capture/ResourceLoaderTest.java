/*
 * Checks under Robolectric that ResourceLoader returns a raw resource's bytes when given its
 * folder and file name, and an empty array for a name that does not exist.
 */
package com.belritra.datacapture.core.internal.sdk.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belritra.datacapture.core.internal.sdk.utils.ResourceResolver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest
{
    @Test
    public void loadsARawResourceByFileNameAndNothingForAnUnknownName() throws Exception
    {
        // The resolver gets the application context before the loader is created and used.
        ResourceResolver.setContext(RuntimeEnvironment.getApplication());
        ResourceLoader loader = new ResourceLoader();

        // The expected content is the sixteen bytes 0 through 15, in order.
        byte[] expected = new byte[16];
        for (int i = 0; i < expected.length; i++)
        {
            expected[i] = (byte) i;
        }
        assertArrayEquals(expected, loader.load("raw/capture_model.bin"));
        // An unknown name gives an empty array rather than null; a null result would make this
        // line throw.
        assertEquals(0, loader.load("raw/no_such_model.bin").length);
    }
}
