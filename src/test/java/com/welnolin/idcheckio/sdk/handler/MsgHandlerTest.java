/*
 * Checks MsgHandler's two ways in. processMessage parses raw bytes as a ZMQMsg and routes each
 * known message kind to the listeners registered for its MsgType; unknown kinds and unparsable
 * bytes reach no one. raiseMsg delivers an EnumMsg to the listeners registered for that message. A
 * priority listener receives it alone, and the next one in line takes over when it is removed.
 */
package com.welnolin.idcheckio.sdk.handler;

import static org.junit.Assert.assertEquals;

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg;
import com.welnolin.idcheckio.sdk.bean.message.MsgType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ConfirmRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Request;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Mask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Engine message dispatch (MsgHandler.processMessage/raiseMsg) and listener priority (MsgListeners). */
@RunWith(RobolectricTestRunner.class)
public class MsgHandlerTest {

    /**
     * Records each onMsg as "NAME", or as "NAME DataClass" when data is present, so assertions see
     * both the message and the kind of payload.
     */
    private static final class Module implements IAbstractMsgSender {
        final List<String> got = new ArrayList<>();

        @Override
        public void onMsg(EnumMsg msg, Object data) {
            got.add(data == null ? msg.name() : msg.name() + " " + data.getClass().getSimpleName());
        }
    }

    private static void receive(MsgHandler handler, byte[] data) {
        // The bytes are wrapped with 0L as their metadata value, the way processMessage receives
        // them.
        handler.processMessage(new IMsgHandler.MsgWithMetadata(data, 0L));
    }

    private static void receive(MsgHandler handler, ZMQMsg.Builder msg) {
        receive(handler, msg.build().toByteArray());
    }

    @Test
    public void engineMessagesGoToTheListenersOfTheirKindAndUnknownOnesAreDropped() {
        MsgHandler handler = new MsgHandler();
        Module ui = new Module();
        Module camera = new Module();
        handler.registerListenerForMsgType(ui, MsgType.UI);
        handler.registerListenerForMsgType(camera, MsgType.CAMERA);

        receive(handler, ZMQMsg.newBuilder().setUiMessage(UIMessage.newBuilder().setKind(UIMessage.Kind.SHOW_FLASH)));
        receive(handler, ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.TAKE_PICTURE)));
        // A confirm request reaches UI listeners as DATA with a Data object, and a default crop
        // mask as QUAD with a Quad.
        receive(handler, ZMQMsg.newBuilder().setConfirm(ConfirmRequest.getDefaultInstance()));
        receive(handler, ZMQMsg.newBuilder().setDefaultCropMask(Mask.getDefaultInstance()));
        // IMAGE_NOT_VERIFIED adds nothing: the UI list below ends at three entries.
        receive(handler, ZMQMsg.newBuilder().setUiMessage(UIMessage.newBuilder().setKind(UIMessage.Kind.IMAGE_NOT_VERIFIED)));
        // Not a valid ZMQMsg. It must be dropped without throwing and without reaching a listener.
        receive(handler, new byte[] {(byte) 0xff, 0x01, 0x02});

        // Entries keep the order in which the engine messages arrived.
        assertEquals(Arrays.asList("SHOW_FLASH", "DATA Data", "QUAD Quad"), ui.got);
        assertEquals(Collections.singletonList("TAKE_PICTURE"), camera.got);
    }

    @Test
    public void aPriorityListenerTakesTheMessageAloneUntilRemoved() {
        MsgHandler handler = new MsgHandler();
        Module screen = new Module();
        Module client = new Module();
        Module late = new Module();
        List<EnumMsg> flash = Collections.singletonList(EnumMsg.SHOW_FLASH);
        handler.registerListenerForMsgList(screen, flash, false);
        // client registers as a priority listener before late does.
        handler.registerListenerForMsgList(client, flash, true);
        handler.registerListenerForMsgList(client, flash, false); // a repeat keeps the first flag
        handler.registerListenerForMsgList(late, flash, true);

        // Round 1 reaches client alone. With client removed, round 2 reaches late alone. With no
        // priority listener left, round 3 reaches screen. Each list therefore holds exactly one
        // SHOW_FLASH.
        handler.raiseMsg(EnumMsg.SHOW_FLASH, null);
        handler.removeListenerForMsgList(client, flash);
        handler.raiseMsg(EnumMsg.SHOW_FLASH, null);
        handler.removeListenerForMsgList(late, flash);
        handler.raiseMsg(EnumMsg.SHOW_FLASH, null);

        assertEquals(Collections.singletonList("SHOW_FLASH"), client.got);
        assertEquals(Collections.singletonList("SHOW_FLASH"), late.got);
        assertEquals(Collections.singletonList("SHOW_FLASH"), screen.got);
    }
}
