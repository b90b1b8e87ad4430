/*
 * Parses a JSON text into an LMBJsonObject and reads its values back by dotted paths, where a
 * number segment indexes an array. For example, "datas.ids.1.n" goes into datas, then ids, then
 * the element at index 1, then that element's key n, which gives 5. Asking for an int where the
 * value is a string throws LMBJsonparsedTypeException.
 */
package fr.zalritia.core.json;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fr.zalritia.core.json.exception.LMBJsonparsedTypeException;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A server answer is read by dotted paths, as the authentication reads datas.token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LMBJsonParserTest {

    @Test
    public void nestedValuesAreReadByTheirPath() throws Exception {
        LMBJsonObject json = LMBJsonParser.parse(new LMBJsonObject(), "",
                new JSONObjectParcelable("{\"datas\":{\"token\":\"abc\",\"version\":\"6.142\",\"ids\":[4,{\"n\":5}]}}"));

        assertEquals("abc", json.getValueAsString("datas.token"));
        assertEquals("6.142", json.getValueAsString("datas.version"));
        assertEquals(4, (int) json.getValueAsInt("datas.ids.0"));
        assertEquals(5, (int) json.getValueAsInt("datas.ids.1.n"));
        // The parsed object can still be read through plain nested objects as well as by path.
        assertEquals("abc", json.getJSONObject("datas").getString("token"));
    }

    @Test(expected = LMBJsonparsedTypeException.class)
    public void aValueOfAnotherTypeIsRefused() throws Exception {
        // The value "x" cannot be read as an int, and the exception named in the annotation is
        // what makes this test pass.
        LMBJsonParser.parse(new LMBJsonObject(), "", new JSONObjectParcelable("{\"n\":\"x\"}")).getValueAsInt("n");
    }
}
