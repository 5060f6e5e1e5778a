/*
 * Reads an archive made of a .ndx index and a .fs data file, then hands out streams over single
 * files inside the data file. The index holds a count, then count+1 entries, each an optional
 * length-prefixed name and an int start offset, and the last offset is the total data size.
 * Streams either read the data file through FSInputStream or, after preload, slice an in-memory
 * copy of it.
 */
package com.alvetra.android.fs;

import com.alvetra.android.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystem {

   private String fs;
   private String fsNames[];
   private int fsIndex[];
   private byte fsBuffer[];

   public FileSystem( String fs ) {
	   this( fs, true );
   }

   public FileSystem( String fs, boolean use_names ) {
      DataInputStream is = null;
      int length;
      try {
         is = Util.getResourceStream( fs+".ndx" );
         int nfiles = is.readInt();
         // The extra entry's offset closes the last file, so each file's size is the difference
         // between neighbouring offsets.
         ++ nfiles; // add one for last index
         if( use_names ) fsNames = new String[ nfiles ];
         fsIndex = new int[ nfiles ];
         byte nameBytes[] = null;
         if( use_names )
             nameBytes = new byte[ 128 ];
         for( int i=0; i < nfiles ; ++i ) {
            if( use_names ) {
	            length = is.read() & 0xff;
   	         is.read( nameBytes, 0, length );
      	      fsNames[ i ] = new String( nameBytes, 0, length );
         	}
            fsIndex[ i ] = is.readInt();
         }
         is.close();
      } catch( IOException e ) {
         e.printStackTrace();
      }
      this.fs = fs+".fs";
   }

   public void destroy() {
      fs = null;
	  if( fsNames != null ) {
         for( int i=0; i < fsNames.length; ++i )
            fsNames[ i ] = null;
         fsNames = null;
     }
      fsIndex = null;
      fsBuffer = null;
   }

   public void preload() {
      if( fsBuffer == null ) {
         // The final offset equals the length of all file data together.
         int length = fsIndex[ fsIndex.length-1 ];
         fsBuffer = new byte[ length ];
         try {
            InputStream is = Util.getResourceAsStream( fs );
            int offset=0;
            while( length > 0 ) {
               int read = is.read( fsBuffer, offset, length );
               offset += read;
               length -= read;
            }
            is.close();
         } catch( IOException e ) {
            e.printStackTrace();
         }
      }
   }

   public void unload() {
      fsBuffer = null;
   }

   public int getFileId( String fname ) {
      // Binary search, so the names must be sorted in String.compareTo order; it needs the names
      // loaded and returns -1 when the name is absent.
      int i0=0,i1=fsNames.length-1,id=-1;
      while( i0<=i1 ) {
         int i=(i0+i1)>>1;
         int d=fsNames[i].compareTo( fname );
         if( d == 0 ) { id = i; break; }
         if( d < 0 ) i0 = i+1;
         else        i1 = i-1;
      }
      return id;
   }

   public int getNumFiles() {
      return fsIndex.length-1;
   }

   public int getFileSize( int fid ) {
      // Offsets 0, 120 and 300 give file 1 a size of 180.
      return fsIndex[ fid+1 ]-fsIndex[ fid ];
   }

   public InputStream getFileStream( String fname ) {
      return getFileStream( getFileId( fname ) );
   }

   public InputStream getFileStream( int fid ) {
      InputStream is = null;
      // Valid ids run from 0 to fsIndex.length-2; any other id, including -1 from a failed name
      // lookup, returns null.
      if( fid >= 0 && fid <= fsIndex.length-2 ) {
         int offset = fsIndex[ fid ];
         int length = fsIndex[ fid+1 ]-offset;
         if( fsBuffer == null ) {
            try {
               is = Util.getResourceAsStream( fs );
               // skip may move fewer bytes than asked, so it repeats until the file's start offset
               // is reached.
               while( offset > 0 )
                  offset -= is.skip( offset );
               System.gc();
               is = new FSInputStream( is, length );
            } catch( IOException e ) {
               e.printStackTrace();
            }
         }
         else {
            is = new ByteArrayInputStream( fsBuffer, offset, length );
         }
      }
      return is;
   }

}
