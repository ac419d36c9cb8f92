/*
 * Checks JsonWrapper's lenient reads: absent keys, JSON null and non-JSON text read as empty
 * strings, an absent object as {}, an absent array as null, and parseResponse returns null unless
 * the code is a success code such as 10000 or OK.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWrapperTest {

    @Test
    public void missingValuesReadAsEmptyAndOnlySuccessCodesPass() {
        JsonWrapper reply = JsonWrapper.parseResponse("{\"code\":\"10000\",\"data\":{\"uid\":\"9\",\"score\":\"12\"},\"list\":[1,2]}");
        assertEquals("9", reply.getObject("data").getString("uid"));
        // The score arrives as the string "12", and getInt still yields the number 12.
        assertEquals(12, reply.getObject("data").getInt("score"));
        assertEquals("", reply.getObject("data").getString("name"));
        assertEquals("", reply.getObject("none").getString("uid"));
        assertEquals(2, reply.getArray("list").length());
        assertNull(reply.getArray("none"));

        assertEquals("", new JsonWrapper("<html>502</html>").getString("code"));
        assertEquals("", new JsonWrapper("{\"msg\":null}").getString("msg"));
        assertEquals("{}", JsonWrapper.parseResponse("{\"code\":\"OK\"}").getObject("data").toString());
        assertNull(JsonWrapper.parseResponse("{\"code\":\"-1\",\"msg\":\"no\"}"));
    }
}
