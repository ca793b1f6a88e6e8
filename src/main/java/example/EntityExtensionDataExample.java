/*
 * Command-line tool that appends length-prefixed protobuf records, each pairing an entity URI and
 * a header with a string payload packed in Any, to a file, and lists them back. main dispatches on
 * the argument count and first word to add or list. A wrong count, unknown command or non-numeric
 * number prints the usage text and exits with status 2. Unreadable protobuf data exits with status
 * 1.
 */
package example;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.StringValue;
import com.spotify.extendedmetadata.EntityExtensionDataOuterClass.EntityExtensionData;
import com.spotify.extendedmetadata.EntityExtensionDataOuterClass.EntityExtensionDataHeader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EntityExtensionDataExample {
   private static final String USAGE = "usage: add FILE ENTITY_URI STATUS_CODE ETAG LOCALE CACHE_TTL_SECONDS OFFLINE_TTL_SECONDS PAYLOAD | list FILE";

   private EntityExtensionDataExample() {
   }

   public static void main(String[] args) throws IOException {
      try {
         // Nine arguments: the command word, then file, URI, status, etag, locale, the two TTLs
         // and the payload, in that order.
         if (args.length == 9 && args[0].equals("add")) {
            add(args);
            return;
         }
         if (args.length == 2 && args[0].equals("list")) {
            list(args[1]);
            return;
         }
      } catch (NumberFormatException e) {
         // a number argument that is not a number: wrong arguments, as below
      } catch (InvalidProtocolBufferException e) {
         // Also reached from list when a stored payload is not a StringValue, since Any.unpack
         // rejects a mismatched type.
         System.err.println(e.getMessage());
         System.exit(1);
      }
      System.err.println(USAGE);
      System.exit(2);
   }

   private static void add(String[] args) throws IOException {
      // Any of the three numeric arguments failing to parse throws NumberFormatException before
      // the file is opened, so a bad call writes nothing.
      EntityExtensionDataHeader header = EntityExtensionDataHeader.newBuilder()
            .setStatusCode(Integer.parseInt(args[3]))
            .setEtag(args[4])
            .setLocale(args[5])
            .setCacheTtlInSeconds(Long.parseLong(args[6]))
            .setOfflineTtlInSeconds(Long.parseLong(args[7]))
            .build();
      EntityExtensionData record = EntityExtensionData.newBuilder()
            .setHeader(header)
            .setEntityUri(args[2])
            .setExtensionData(Any.pack(StringValue.of(args[8])))
            .build();
      // Opened in append mode, so each run adds one record after those already in the file.
      try (OutputStream out = new FileOutputStream(args[1], true)) {
         record.writeDelimitedTo(out);
      }
      System.out.print(record);
   }

   private static void list(String file) throws IOException {
      try (InputStream in = new FileInputStream(file)) {
         EntityExtensionData record;
         // parseDelimitedFrom returns null only at a clean end of stream, which ends the loop; a
         // record cut mid-way throws instead.
         while ((record = EntityExtensionData.parseDelimitedFrom(in)) != null) {
            System.out.print(record);
            System.out.println("payload: " + record.getExtensionData().unpack(StringValue.class).getValue());
            System.out.println();
         }
      }
   }
}
