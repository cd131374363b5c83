/*
 * Tests the update parser against installed version name 0.3.43 and code 48, together with version
 * comparison and the notify decision; good release JSON comes from ClientUpdateTest.release.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The rules of the update answer: schema, release fields, version compare, when to notify. */
public class ClientUpdatePolicyTest {
    /**
     * Every state below is relative to this installed pair.
     */
    private static ClientUpdatePolicy.Result parse(String json) throws Exception {
        return ClientUpdatePolicy.parse(json, "0.3.43", 48);
    }

    /**
     * Passes only if parse throws; an answer that parses fails the test with the JSON in its
     * message.
     */
    private static void rejected(String json) {
        try {
            parse(json);
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("accepted " + json);
    }

    @Test
    public void schemaAndReleaseFields() throws Exception {
        // schema must be the integer 1 and available a real boolean; string and fractional values
        // are rejected.
        assertEquals("unpublished", parse("{\"schema\":1,\"available\":false}").state);
        rejected("{\"schema\":\"1\",\"available\":false}");
        rejected("{\"schema\":1.5,\"available\":false}");
        rejected("{\"schema\":1,\"available\":\"false\"}");
        String good = ClientUpdateTest.release(49, "0.3.44");
        ClientUpdatePolicy.Result result = parse(good);
        assertEquals("available", result.state);
        assertEquals("0.3.44", result.version);
        assertEquals("修复同步", result.notes);
        // Each change to a good release must be rejected: another download path, uppercase hex, 0
        // in place of 1048576, a string version_code, nine notes entries, or a zero-padded version
        // part.
        rejected(good.replace("/downloads/files/", "/files/"));
        rejected(good.replace("0123456789abcdef", "0123456789ABCDEF"));
        rejected(good.replace("1048576", "0"));
        rejected(good.replace("\"version_code\":49", "\"version_code\":\"49\""));
        rejected(good.replace("\"修复同步\"", "\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\""));
        rejected(ClientUpdateTest.release(49, "0.3.044"));
    }

    @Test
    public void versionCompareAndAvailability() throws Exception {
        assertTrue(ClientUpdatePolicy.compare("0.10.0", "0.9.9") > 0);
        assertEquals(0, ClientUpdatePolicy.compare("1.2.3", "1.2.3"));
        try {
            ClientUpdatePolicy.compare("1.2", "1.2.3");
            throw new AssertionError("malformed version compared");
        } catch (IllegalArgumentException expected) {
        }
        // Code 49 is available even with the same name; code 48 is current despite a newer name,
        // and code 50 with an older name is also current.
        assertEquals("available", parse(ClientUpdateTest.release(49, "0.3.43")).state);
        assertEquals("current", parse(ClientUpdateTest.release(48, "0.3.44")).state);
        assertEquals("current", parse(ClientUpdateTest.release(50, "0.3.42")).state);
    }

    @Test
    public void notifyRules() {
        ClientUpdatePolicy.Result available = new ClientUpdatePolicy.Result("available", "0.3.44", "");
        ClientUpdatePolicy.Result current = new ClientUpdatePolicy.Result("current", "0.3.43", "");
        Set<String> seen = new HashSet<>();
        // By position: the second flag allows notifying about a version already seen and about a
        // current result, the third flag blocks an unseen update unless the second is set, and
        // null never notifies.
        assertTrue(ClientUpdatePolicy.mayNotify(available, false, false, seen));
        assertFalse(ClientUpdatePolicy.mayNotify(available, false, true, seen));
        assertFalse(ClientUpdatePolicy.mayNotify(current, false, false, seen));
        assertTrue(ClientUpdatePolicy.mayNotify(current, true, true, seen));
        seen.add("0.3.44");
        assertFalse(ClientUpdatePolicy.mayNotify(available, false, false, seen));
        assertTrue(ClientUpdatePolicy.mayNotify(available, true, false, seen));
        assertFalse(ClientUpdatePolicy.mayNotify(null, true, false, seen));
    }
}
