/*
 * Byte-array stream over a slice of a shared buffer that satisfies SharedInputStream: newStream
 * wraps the same array, and positions count from the slice start.
 */
package io.stream;

import javax.mail.internet.SharedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SliceInputStream extends ByteArrayInputStream implements SharedInputStream {
   protected int offset = 0;

   public SliceInputStream(byte[] bytes) {
      super(bytes);
   }

   public SliceInputStream(byte[] bytes, int offset, int length) {
      super(bytes, offset, length);
      this.offset = offset;
   }

   @Override
   public InputStream newStream(long start, long end) {
      if (start >= 0L) {
         if (end == -1L) {
            // -1 means up to the end: count minus offset, e.g. 90 for a slice starting at offset
            // 10 that covers the rest of a 100-byte array.
            end = (long)(super.count - this.offset);
         }

         return new SliceInputStream(super.buf, this.offset + (int)start, (int)(end - start));
      } else {
         throw new IllegalArgumentException("start < 0");
      }
   }

   @Override
   public long getPosition() {
      // pos starts at offset, so a fresh slice reports position 0.
      return (long)(super.pos - this.offset);
   }
}
