package com.soldetra.soldetra.rules;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The datagrams of the Wi-Fi sharing peers (ui.usewifi.message.Message, package-private, so reached by reflection):
 * what one side encodes the other decodes, and a malformed datagram decodes to nothing.
 */
public class MessageRulesTest {

    private static final String MESSAGE = "com.soldetra.soldetra.ui.usewifi.message.Message";

    @Test
    public void messagesRoundTripThroughJson() throws Exception {
        Class<?> type = Class.forName(MESSAGE);
        Constructor<?> create = type.getDeclaredConstructor(int.class, int.class, String.class, String.class);
        create.setAccessible(true);
        Object sent = create.newInstance(3, 0, "小明 \"Ming\" {1}", "Pixel 3a\nXL");
        String json = (String) call(type, "toJson", sent);
        Object got = call(type, "parse", json);
        assertEquals(3, call(type, "getMsgNum", got));
        assertEquals(0, call(type, "getMsgType", got));
        assertEquals("小明 \"Ming\" {1}", call(type, "getContent", got));
        assertEquals("Pixel 3a\nXL", call(type, "getModel", got));
        assertFalse((Boolean) call(type, "isReply", got));
        assertTrue((Boolean) call(type, "isReply", create.newInstance(0, 1, "", "")));
        assertTrue((Boolean) call(type, "isReply", create.newInstance(0, 3, "", "")));
    }

    @Test
    public void malformedDatagramsParseToNull() throws Exception {
        Class<?> type = Class.forName(MESSAGE);
        assertNull(call(type, "parse", "hello"));
        assertNull(call(type, "parse", "{\"msgNum\":1,\"msgType\":0,\"content\":\"a\",\"mo"));
        assertNull(call(type, "parse", "{\"msgNum\":1,\"content\":\"a\",\"model\":\"b\"}"));
        assertNull(call(type, "parse", "{\"msgNum\":\"one\",\"msgType\":0,\"content\":\"a\",\"model\":\"b\"}"));
    }

    private static Object call(Class<?> type, String name, Object arg) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.getParameterCount() == 0 ? m.invoke(arg) : m.invoke(null, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
