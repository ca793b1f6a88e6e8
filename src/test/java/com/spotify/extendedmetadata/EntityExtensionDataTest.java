/*
 * Tests the generated header and record message classes. They check byte round trips and field
 * presence, and order in a length-delimited stream. They also cover the partial message kept when
 * parsing truncated bytes, and builder copying and merging. Last come the file descriptor and
 * field access by reflection. Two fixture builders give fixed values that tests rebuild and
 * compare with equals.
 */
package com.spotify.extendedmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.StringValue;
import com.spotify.extendedmetadata.EntityExtensionDataOuterClass.EntityExtensionData;
import com.spotify.extendedmetadata.EntityExtensionDataOuterClass.EntityExtensionDataHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EntityExtensionDataTest {
   /**
    * All five header fields are set, so every has-method is true; fresh calls build equal
    * messages, which lets tests use this as an expected value.
    */
   private static EntityExtensionDataHeader header() {
      return EntityExtensionDataHeader.newBuilder().setStatusCode(200).setEtag("etag-1").setLocale("en_US")
            .setCacheTtlInSeconds(3600L).setOfflineTtlInSeconds(86400L).build();
   }

   /**
    * The payload is wrapped as a StringValue inside Any, matching how the command-line tool stores
    * it.
    */
   private static EntityExtensionData record(String uri, String payload) {
      return EntityExtensionData.newBuilder().setHeader(header()).setEntityUri(uri)
            .setExtensionData(Any.pack(StringValue.of(payload))).build();
   }

   @Test
   void headerRoundTripsWithPresence() throws Exception {
      EntityExtensionDataHeader header = header();
      EntityExtensionDataHeader parsed = EntityExtensionDataHeader.parseFrom(header.toByteArray());
      assertEquals(header, parsed);
      assertTrue(parsed.hasStatusCode() && parsed.hasEtag() && parsed.hasLocale()
            && parsed.hasCacheTtlInSeconds() && parsed.hasOfflineTtlInSeconds());
      assertEquals(86400L, parsed.getOfflineTtlInSeconds());

      // Clearing drops presence and not just the value. The reparse shows the cleared field stays
      // absent on the wire and reads back as the empty default.
      EntityExtensionDataHeader cleared = parsed.toBuilder().clearLocale().build();
      assertFalse(cleared.hasLocale());
      EntityExtensionDataHeader reparsed = EntityExtensionDataHeader.parseFrom(cleared.toByteArray());
      assertFalse(reparsed.hasLocale());
      assertEquals("", reparsed.getLocale());
      // The test expects the locale to cost its five characters plus two bytes, one tag byte and
      // one length byte, so clearing it shrinks the encoding by seven.
      assertEquals(header.getSerializedSize() - "en_US".length() - 2, cleared.getSerializedSize());
   }

   @Test
   void recordRoundTripsAndPayloadUnpacks() throws Exception {
      EntityExtensionData record = record("track:abc", "hello");
      EntityExtensionData parsed = EntityExtensionData.parseFrom(record.toByteString());
      assertEquals(record, parsed);
      // Equal messages must also hash equally, so parsed copies work as map keys alongside the
      // originals.
      assertEquals(record.hashCode(), parsed.hashCode());
      assertEquals(header(), parsed.getHeader());
      assertEquals("track:abc", parsed.getEntityUri());
      assertEquals("hello", parsed.getExtensionData().unpack(StringValue.class).getValue());
   }

   @Test
   void delimitedStreamReadsRecordsInOrder() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      record("track:a", "first").writeDelimitedTo(out);
      record("track:b", "second").writeDelimitedTo(out);
      ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
      assertEquals(record("track:a", "first"), EntityExtensionData.parseDelimitedFrom(in));
      assertEquals(record("track:b", "second"), EntityExtensionData.parseDelimitedFrom(in));
      // After the last record the stream is empty, and parseDelimitedFrom signals that with null
      // rather than an exception.
      assertNull(EntityExtensionData.parseDelimitedFrom(in));
   }

   @Test
   void truncatedBytesAreRejectedWithTheFieldsReadSoFar() {
      byte[] bytes = record("track:abc", "hello").toByteArray();
      // The test relies on the last three bytes lying past the header and URI, so the unfinished
      // message still holds both.
      byte[] cut = Arrays.copyOf(bytes, bytes.length - 3);
      InvalidProtocolBufferException e = assertThrows(InvalidProtocolBufferException.class,
            () -> EntityExtensionData.parseFrom(cut));
      EntityExtensionData partial = (EntityExtensionData) e.getUnfinishedMessage();
      assertEquals(header(), partial.getHeader());
      assertEquals("track:abc", partial.getEntityUri());
   }

   @Test
   void copyAndMergeThroughBuilders() {
      EntityExtensionData original = record("track:abc", "hello");
      // Merging a header with only status and etag set overwrites those two and keeps locale and
      // both TTLs from the original.
      EntityExtensionData merged = original.toBuilder()
            .mergeHeader(EntityExtensionDataHeader.newBuilder().setStatusCode(304).setEtag("etag-2").build())
            .build();
      assertEquals(304, merged.getHeader().getStatusCode());
      assertEquals("etag-2", merged.getHeader().getEtag());
      assertEquals("en_US", merged.getHeader().getLocale());
      assertEquals(3600L, merged.getHeader().getCacheTtlInSeconds());

      EntityExtensionData.Builder builder = original.toBuilder();
      // The nested builder edits the header held by this builder, so the change appears in the
      // built record without calling setHeader.
      builder.getHeaderBuilder().setLocale("sv_SE");
      EntityExtensionData edited = builder.clearEntityUri().build();
      assertEquals("sv_SE", edited.getHeader().getLocale());
      assertFalse(edited.hasEntityUri());
      assertTrue(edited.hasExtensionData());

      // Both builders worked on copies, so the original message is still equal to a freshly built
      // fixture.
      assertEquals(record("track:abc", "hello"), original);
      assertEquals("en_US", original.getHeader().getLocale());
   }

   @Test
   void schemaAndReflection() throws Exception {
      Descriptors.FileDescriptor file = EntityExtensionDataOuterClass.getDescriptor();
      assertEquals("entity_extension_data.proto", file.getName());
      // The list must follow the declaration order of the two message types in the schema file.
      assertEquals(Arrays.asList(EntityExtensionDataHeader.getDescriptor(), EntityExtensionData.getDescriptor()),
            file.getMessageTypes());
      assertEquals("google/protobuf/any.proto", file.getDependencies().get(0).getName());

      Descriptors.Descriptor type = EntityExtensionData.getDescriptor();
      EntityExtensionData typed = record("track:abc", "hello");
      // Fields looked up by schema name and set generically build a message equal to the typed
      // builder result.
      EntityExtensionData reflected = EntityExtensionData.newBuilder()
            .setField(type.findFieldByName("header"), header())
            .setField(type.findFieldByName("entity_uri"), "track:abc")
            .setField(type.findFieldByName("extension_data"), Any.pack(StringValue.of("hello")))
            .build();
      assertEquals(typed, reflected);

      // Parses with the descriptor alone, without the generated class, and still reads each field
      // by name.
      DynamicMessage dynamic = DynamicMessage.parseFrom(type, typed.toByteArray());
      assertEquals("track:abc", dynamic.getField(type.findFieldByName("entity_uri")));
   }
}
