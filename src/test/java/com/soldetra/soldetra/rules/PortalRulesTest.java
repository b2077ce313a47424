package com.soldetra.soldetra.rules;

import com.soldetra.soldetra.webauth.PortalUsageInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The campus gateway's usage figures, read from the client comment block and the monthly table of its reply.
 */
public class PortalRulesTest {

    private static final String REPLY = "<html><body><!--IPGWCLIENT_START SUCCESS=YES IP=10.0.0.7 CONNECTIONS=2"
            + " BALANCE=35.20 SCOPE=domestic IPGWCLIENT_END--><table><tr><td>包月累计时长：</td><td>12.7</td></tr>"
            + "</table></body></html>";

    @Test
    public void parseReadsBalanceDurationScopeAndUnlimited() {
        PortalUsageInfo info = new PortalUsageInfo();
        info.parse(REPLY);
        assertEquals("35.20", info.getBalance());
        assertEquals("12.7", info.getDuration());
        assertEquals(0, info.getScope());
        assertFalse(info.isUnlimited());

        info.parse(REPLY.replace("SCOPE=domestic", "SCOPE=international").replace("12.7", "不限时"));
        assertEquals(1, info.getScope());
        assertTrue(info.isUnlimited());
        assertEquals("不限时", info.getDuration());

        info.clear();
        assertFalse(info.isUnlimited());
        assertEquals("", info.getBalance());
    }

    @Test
    public void aReplyWithoutMarkersGivesEmptyFigures() {
        PortalUsageInfo info = new PortalUsageInfo();
        info.parse("<html><body>BALANCE=9.99 SCOPE=domestic 网关繁忙</body></html>");
        assertEquals("", info.getBalance());
        assertEquals("", info.getDuration());
        assertEquals(1, info.getScope());
        assertFalse(info.isUnlimited());

        // a truncated table does not throw out of parse
        info.parse(REPLY.replace("12.7</td></tr></table>", ""));
        assertEquals("", info.getDuration());
    }
}
