/*
 * Checks the rules beneath the control screens without any device. It covers the text
 * DirectMessage builds for queries and orders of each module type, and how it maps percentages to
 * codes and back. It also covers how DirectMessage classes reply strings, and how DirectMessage
 * and Utils turn a value and a units setting into the text the user reads. The tests call
 * constructors and static methods directly, and the only shared state is the application from
 * app().
 */
package com.tallelix.aeroflow;

import static com.tallelix.aeroflow.TestSupport.app;
import static org.junit.Assert.*;

import com.tallelix.aeroflow.utils.Constants.ServerRespCode;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the control jobs: DirectMessage's strings, codes and displays, Utils' instruction texts. */
@RunWith(RobolectricTestRunner.class)
public class ControlMessagesTest {

    /**
     * Builds an order for zone 3 with 2 as the first constructor argument, which appears right
     * after the zone id in the string: type 199 with command 149 gives "D#3#2#0#0*T149/".
     */
    private static String order(int type, int command) {
        return new DirectMessage(2, new Zone(3, "Hall"), type, command).getMessageString();
    }

    @Test
    public void messagesCarryEachTypesFormatAndLevelsTravelAsCodes() {
        Zone hall = new Zone(3, "Hall");
        // Type 199 leaves the type out of the string, while 202 puts it first. Type 203 gets no
        // string at all, so callers must handle null.
        assertEquals("D#3#1#0#0*?T/", new DirectMessage(1, hall, 199).getMessageString());
        assertEquals("D#202#3#1#0#0*?N/", new DirectMessage(1, hall, 202).getMessageString());
        assertNull(new DirectMessage(1, hall, 203).getMessageString());
        assertEquals("D#3#2#0#0*T149/", order(199, 149));
        assertEquals("D#200#3#2#0#0*Q#2/", order(200, 2));
        // Lights and blinds send codes, not percentages. For 201, 0 becomes 2 and 100 becomes 1;
        // for 202, 0 becomes 5 and 50 becomes 10. A level with no code, such as 55 for a light, is
        // sent as -1.
        assertEquals("D#201#3#2#0#0*L#2/", order(201, 0));
        assertEquals("D#201#3#2#0#0*L#1/", order(201, 100));
        assertEquals("D#202#3#2#0#0*M#5/", order(202, 0));
        assertEquals("D#202#3#2#0#0*M#10/", order(202, 50));
        assertEquals("D#201#3#2#0#0*L#-1/", order(201, 55));
        DirectMessage message = new DirectMessage(1, hall, 201, 100);
        // setModuleCount replaces the field after the zone id, so the query built afterwards
        // carries 4 instead of the constructor's 1.
        message.setModuleCount(4);
        assertEquals("D#201#3#4#0#0*?N/", message.createQueryMessage());

        // Code 15 stands for 100 % and 14 for 90 %, while 1 and 2, the on and off codes, read back
        // as 100 and 0.
        assertEquals(15, DirectMessage.percentageToCode(100, 202));
        assertEquals(100, DirectMessage.codeToPercentage(15));
        assertEquals(100, DirectMessage.codeToPercentage(1));
        assertEquals(90, DirectMessage.codeToPercentage(14));
        assertEquals(0, DirectMessage.codeToPercentage(2));
    }

    @Test
    public void repliesAreClassedByTheirPrefixWithParametersFirst() {
        // A comma marks a reply with parameters, and that check wins over the prefix, so
        // "OPOK,OPS1,0" is OK_PARAM rather than OPOK. An empty reply falls through to OPER.
        assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OK,21,5,21"));
        assertEquals(ServerRespCode.OK_PARAM, DirectMessage.getRespCode("OPOK,OPS1,0"));
        assertEquals(ServerRespCode.OK, DirectMessage.getRespCode("OK"));
        assertEquals(ServerRespCode.OPOK, DirectMessage.getRespCode("OPOK"));
        assertEquals(ServerRespCode.ER, DirectMessage.getRespCode("ER,1"));
        assertEquals(ServerRespCode.OPER, DirectMessage.getRespCode("OPER"));
        assertEquals(ServerRespCode.OPER, DirectMessage.getRespCode(""));
    }

    @Test
    public void valuesAndInstructionsReadAsTheUserSeesThem() {
        // The last argument is the units setting: -1 and 39 give ºC, while 36 and 136 give ºF.
        // Heating 0 reads Off, and so does 32 under a ºF setting.
        assertEquals("Off", DirectMessage.getValueToDisplayFromResp(app(), 0, 199, -1));
        assertEquals("21.0 ºC", DirectMessage.getValueToDisplayFromResp(app(), 21, 199, -1));
        assertEquals("21.5 ºC", DirectMessage.getValueToDisplayFromResp(app(), 149, 199, 39));
        assertEquals("Off", DirectMessage.getValueToDisplayFromResp(app(), 32, 199, 136));
        assertEquals("70 ºF", DirectMessage.getValueToDisplayFromResp(app(), 70, 199, 36));
        // For the other types, 1 and 2 are on and off: a switch reads ON or Off, a light 100 % or
        // Off, and a blind 0 % for 2. Other values are read as percentages, so blind 40 shows 40
        // %.
        assertEquals("ON", DirectMessage.getValueToDisplayFromResp(app(), 1, 200, 0));
        assertEquals("Off", DirectMessage.getValueToDisplayFromResp(app(), 2, 200, 0));
        assertEquals("Off", DirectMessage.getValueToDisplayFromResp(app(), 2, 201, 0));
        assertEquals("0 %", DirectMessage.getValueToDisplayFromResp(app(), 2, 202, 0));
        assertEquals("100 %", DirectMessage.getValueToDisplayFromResp(app(), 1, 201, 0));
        assertEquals("40 %", DirectMessage.getValueToDisplayFromResp(app(), 40, 202, 0));

        Utils utils = new Utils(app());
        // getActionAsString takes codes for lights and blinds: light code 10 reads 50 % and blind
        // code 5 reads 0 %. Blind code 3, which has no level, leaves the text after the label
        // empty.
        assertEquals("Temperature: 21.5 ºC", utils.getActionAsString(199, 149, -1));
        assertEquals("Temperature: 70 ºF", utils.getActionAsString(199, 70, 136));
        assertEquals("Temperature: Off", utils.getActionAsString(199, 32, 36));
        assertEquals("Switch on", utils.getActionAsString(200, 1, -1));
        assertEquals("Switch off", utils.getActionAsString(200, 2, -1));
        assertEquals("Light: Off", utils.getActionAsString(201, 2, -1));
        assertEquals("Light: 50 %", utils.getActionAsString(201, 10, -1));
        assertEquals("Blind: 0 %", utils.getActionAsString(202, 5, -1));
        assertEquals("Blind: ", utils.getActionAsString(202, 3, -1));
    }
}
