/*
 * Checks how ProtobufUtils.parseResults maps the engine's FinalProcessingResults into an
 * IdcheckioResult, and checks the JSON form of a FieldData. A two-sided fixture with extraction
 * data on the recto only is parsed with and without the ADJUST_CROP extra. The tests read back the
 * image paths of each side and the typed fields of the identity document.
 */
package com.welnolin.idcheckio.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters;
import com.welnolin.idcheckio.sdk.interfaces.result.Document;
import com.welnolin.idcheckio.sdk.interfaces.result.DocumentStatus;
import com.welnolin.idcheckio.sdk.interfaces.result.FieldData;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ClassInfo;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.DecodedField;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.FinalProcessingResults;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Image;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.OutputDocument;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Page;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ProcessingResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Result;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.SmartCropResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's final results turned into the caller's IdcheckioResult (ProtobufUtils.parseResults). */
@RunWith(RobolectricTestRunner.class)
public class ProtobufUtilsTest {

    /**
     * An Image with only its path set, which is all the path assertions read.
     */
    private static Image at(String path) {
        return Image.newBuilder().setPath(path).build();
    }

    private static OutputDocument.FieldEntry field(String key, String text) {
        return OutputDocument.FieldEntry.newBuilder().setKey(key)
                .setValue(DecodedField.newBuilder().setTextValue(text)).build();
    }

    /**
     * The recto carries a source, a crop image and an extraction with face, page image and three
     * fields, while the verso has only a source and a crop image; every path is distinct, so each
     * output shows which input it came from.
     */
    private static final FinalProcessingResults RECTO_VERSO = FinalProcessingResults.newBuilder()
            .addResults(ProcessingResult.newBuilder()
                    .setSource(at("/c/recto.jpg"))
                    .setCropResult(SmartCropResult.newBuilder().setImage(at("/c/recto_crop.jpg")))
                    .setExtractResult(Result.newBuilder().setDocument(OutputDocument.newBuilder()
                            .setClassInfo(ClassInfo.newBuilder().setType(ClassInfo.DocumentType.IDENTITY).setDocType("ID"))
                            .setValidity(com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Document.Validity.VALID)
                            .setFaceImage(at("/c/face.jpg"))
                            .addPage(Page.newBuilder().setLightingSet(at("/c/recto_page.jpg")))
                            .addFieldV2(field("lastNames", "MARTIN"))
                            .addFieldV2(field("docType", "P"))
                            .addFieldV2(field("shoeSize", "42")))))
            .addResults(ProcessingResult.newBuilder()
                    .setSource(at("/c/verso.jpg"))
                    .setCropResult(SmartCropResult.newBuilder().setImage(at("/c/verso_crop.jpg"))))
            .build();

    @Test
    public void resultsKeepTheirImagesInOrderAndTheDocumentOfTheSideThatHasOne() {
        // Default params leave ADJUST_CROP unset.
        IdcheckioResult result = ProtobufUtils.INSTANCE.parseResults(RECTO_VERSO, new CaptureParams());

        ImageResult recto = result.getImages().get(0);
        ImageResult verso = result.getImages().get(1);
        assertEquals(2, result.getImages().size());
        assertEquals("/c/recto.jpg", recto.getSource());
        // Without ADJUST_CROP the recto's cropped path is the page lighting set from the
        // extraction, not the crop result image.
        assertEquals("/c/recto_page.jpg", recto.getCropped());
        assertEquals("/c/face.jpg", recto.getFace());
        assertEquals("/c/verso.jpg", verso.getSource());
        // The verso has no extraction, and its cropped path is the crop result image.
        assertEquals("/c/verso_crop.jpg", verso.getCropped());
        assertEquals("", verso.getFace());

        // The document comes from the recto, the only result with an extraction, and the cast
        // holds for its IDENTITY class info.
        Document.IdentityDocument document = (Document.IdentityDocument) result.getDocument();
        assertEquals(DocumentStatus.VALID, document.getStatus());
        assertEquals(new FieldData("MARTIN"), document.getFields().get(Document.IdentityDocument.Field.lastNames));
        // docType takes ID from the class info, not the P of the field entry with the same key.
        assertEquals(new FieldData("ID"), document.getFields().get(Document.IdentityDocument.Field.docType));
        // Two fields remain, lastNames and docType; the shoeSize entry matches no field and is
        // dropped.
        assertEquals(2, document.getFields().size());
    }

    @Test
    public void aFieldWithQuotesOrBackslashesGivesValidJson() {
        // toJson must escape the embedded quotes and the backslash, or Gson cannot parse the text
        // or returns a different value.
        String value = "RESIDENCE \"LES PINS\" C\\2";
        assertEquals(value, JsonParser.parseString(ExtensionUtilsKt.toJson(new FieldData(value))).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void anAdjustedCropIsTakenFromTheCropResultOnlyWhenAsked() {
        CaptureParams adjusted = new CaptureParams();
        // Set directly as a Boolean rather than as text.
        adjusted.addExtraParameters(EnumExtraParameters.ADJUST_CROP, true);

        IdcheckioResult result = ProtobufUtils.INSTANCE.parseResults(RECTO_VERSO, adjusted);

        // With ADJUST_CROP true the recto's cropped path switches to the crop result image.
        assertEquals("/c/recto_crop.jpg", result.getImages().get(0).getCropped());
    }
}
