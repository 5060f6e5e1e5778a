/*
 * Limits another stream to its next size bytes, so one region of a larger stream reads as a whole
 * stream; cnt counts the bytes consumed, and each read or skip stops at size and reads return -1
 * once it is reached.
 */
package com.alvetra.android.fs;

import java.io.IOException;
import java.io.InputStream;

public class FSInputStream extends InputStream {

   private InputStream stream;
   private int size, cnt;

   public FSInputStream( InputStream stream, int size ) {
      this.stream = stream;
      this.size = size;
      this.cnt = 0;
   }
   
   public void close() throws IOException {
      stream.close();
   }
   
   public int read() throws IOException {
      int read = -1;
      if( cnt < size ) {
         ++ cnt;
         read = stream.read();
      }
      return read;      
   }   
   
   public int read(byte[] b) throws IOException {
      return read( b, 0, b.length );      
   }
   
   public int read(byte[] b, int off, int len) throws IOException {
      int c = -1;
      if( cnt < size ) {
         // Clamps the request to the bytes left: size 100, cnt 90 and len 32 asks the wrapped
         // stream for 10.
         int l = len > size-cnt ? size-cnt : len;
         c = stream.read( b, off, l );
         cnt += c;
      }
      return c;      
   }

   public long skip(long n) throws IOException {
      long l = n > size-cnt ? size-cnt : n;
      long c = stream.skip( l );
      cnt += c;
      return c;      
   }
   
}
