/*
 * Checks three rules of the MX link: ResultParser turns a missing answer into a failure Bundle,
 * ComponentFinder splits package patterns on "..." and matches package names against them, and
 * MxmfConnector reads the framework's IsMxmfInitDone setting. For the last rule, the test builds
 * an in-process framework binder, hands it to a fresh connector through onConnected, and only then
 * calls isMxInitDone.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;

import com.mx.quademex.IMxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The rules that the link to MX rests on. */
@RunWith(RobolectricTestRunner.class)
public class MxLinkTest {

    @Test
    public void noAnswerFromMxIsReportedAsNotBound() {
        // A null argument plays the output XML that MX never sent.
        Bundle result = ResultParser.parseErrors(null);

        assertFalse(result.getBoolean("Result"));
        assertEquals(1, result.getInt("ReturnCode"));
        assertEquals("Output XML was null; MXMS not bound successfully yet", result.getString("Reason"));
    }

    @Test
    public void packagePatternsSplitOnThreeDotsAndMatchStartMiddleAndEnd() {
        // Six dots hold two "..." separators, so the split gives three parts: the start "com", an
        // empty middle and the end "mxmf".
        assertArrayEquals(new String[]{"com", "", "mxmf"}, ComponentLocator.ComponentFinder.parsePattern("com......mxmf"));
        // The trailing "..." leaves the end part empty.
        assertArrayEquals(new String[]{"a", "b", ""}, ComponentLocator.ComponentFinder.parsePattern("a...b..."));
        // With no separator, the whole text goes to the middle slot and the start and end stay
        // empty.
        assertArrayEquals(new String[]{"", "plain.name", ""}, ComponentLocator.ComponentFinder.parsePattern("plain.name"));

        assertTrue(ComponentLocator.ComponentFinder.matchesPackage("com......mxmf", "com.vendor.mxmf"));
        assertFalse(ComponentLocator.ComponentFinder.matchesPackage("com......mxmf", "org.vendor.mxmf"));
        // The start and the middle fit here, but the name ends in "mxmfx", not "mxmf".
        assertFalse(ComponentLocator.ComponentFinder.matchesPackage("com......mxmf", "com.vendor.mxmfx"));
        // The parts are "com", "vendor" and "", so a match needs the "com" start and "vendor"
        // somewhere in the name.
        assertTrue(ComponentLocator.ComponentFinder.matchesPackage("com...vendor...", "com.vendor.x"));
        assertFalse(ComponentLocator.ComponentFinder.matchesPackage("com...vendor...", "com.other.x"));
        // A null package name never matches.
        assertFalse(ComponentLocator.ComponentFinder.matchesPackage("com......mxmf", null));
    }

    @Test
    public void initDoneAnswersAreReadAsBooleanOrValueColonState() throws Exception {
        assertTrue(initDone("true"));
        assertFalse(initDone("false"));
        // A null answer counts as done.
        assertTrue(initDone(null));
        // In the value:state form, the text after the colon decides.
        assertTrue(initDone("1:true"));
        assertFalse(initDone("1:false"));
        // An answer that is neither form counts as not done.
        assertFalse(initDone("no"));
    }

    private static boolean initDone(final String answer) throws Exception {
        MxmfConnector connector = new MxmfConnector();
        // The stub answers only the IsMxmfInitDone setting, with the given text; every other call
        // gives null.
        IBinder framework = new IMxFrameworkService.Stub() {
            @Override
            public String getSetting(String name) {
                return "IsMxmfInitDone".equals(name) ? answer : null;
            }

            @Override
            public String getCapability(String xml) {
                return null;
            }

            @Override
            public String getCapabilityWithOptions(String xml, Map options) {
                return null;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // The component name is passed as null; only the framework binder is given to the
        // connector.
        connector.onConnected(null, framework);
        return connector.isMxInitDone();
    }
}
