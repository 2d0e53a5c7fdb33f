/*
 * Checks that an indirect call graph edge serialized with fastjson carries its call type message,
 * including the message's error code.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.messaging.Message;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

public class IndirectCallTargetTest {

    @Test
    public void edgeWritesItsCallType() {
        IndirectCallTarget.IndirectCallGraphEdge edge = new IndirectCallTarget.IndirectCallGraphEdge();
        edge.setCallType(new Message(Message.UNKNOWN, 1602, new Object[0]));
        // The code round-trips through a JSON string and is read back from the callType object's
        // errorCode key.
        assertEquals(1602, JSON.parseObject(JSON.toJSONString(edge)).getJSONObject("callType").getIntValue("errorCode"));
    }
}
