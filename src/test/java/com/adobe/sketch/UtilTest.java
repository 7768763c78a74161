/*
 * Tests the utility contexts against real files in a temporary folder. The zip writer's output is
 * read back with java.util.zip to check each entry's method and contents. EXIF tags are read from
 * a small hand-built JPEG. File sharing is checked for moving the file, the chooser intent it
 * starts, and the copy's removal on dispose.
 */
package com.adobe.sketch;

import static com.adobe.sketch.example.Host.call;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.sketch.example.Host;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** ZipOutputStream, ExifInterface and FileShare. */
public class UtilTest extends HostTest
{
	private File file( String name, String text ) throws Exception
	{
		File file = folder.newFile( name );
		Files.writeString( file.toPath(), text );
		return file;
	}

	private static String read( ZipFile zip, String name ) throws Exception
	{
		return new String( zip.getInputStream( zip.getEntry( name ) ).readAllBytes(), StandardCharsets.UTF_8 );
	}

	@Test
	public void zipWritesStoredAndDeflatedEntries() throws Exception
	{
		FREContext zip = host.createContext( "util.filesystem.ZipOutputStream" );
		File archive = new File( folder.getRoot(), "out.zip" );
		File def = file( "def.txt", "def" );

		assertNull( call( zip, "open", archive.getPath() ) );
		// Only the first 5 of the 12 bytes are stored, so the entry reads "hello".
		assertNull( call( zip, "putStoredEntry", "a.txt", Host.byteArray( "hello, world".getBytes() ), 5 ) );
		assertNull( call( zip, "putDeflatedEntry", "b.txt" ) );
		assertNull( call( zip, "writeBytes", Host.byteArray( "abc".getBytes() ), 3 ) );
		// Bytes and a file written into the same deflated entry are appended: "abc" then "def".
		assertNull( call( zip, "writeFile", def.getPath() ) );
		assertNull( call( zip, "closeEntry" ) );
		FREByteArray hello = Host.byteArray( "hello".getBytes() );
		// With no entry open, writeBytes fails and still releases the byte array.
		assertError( call( zip, "writeBytes", hello, 5 ) );
		assertReleased( hello );
		// A second entry named a.txt is refused, again releasing the bytes.
		assertError( call( zip, "putStoredEntry", "a.txt", hello, 5 ) );
		assertReleased( hello );
		call( zip, "putDeflatedEntry", "c.txt" );
		// writeFileAsync answers null at once and reports through a status event, "complete" on
		// success or "error" on a missing file. takeStatusEvent waits for it with a timeout of
		// 10000.
		assertNull( call( zip, "writeFileAsync", def.getPath() ) );
		assertEquals( "complete", zip.takeStatusEvent( 10000 )[ 0 ] );
		call( zip, "writeFileAsync", def.getPath() + ".missing" );
		assertEquals( "error", zip.takeStatusEvent( 10000 )[ 0 ] );
		assertError( call( zip, "writeFile", def.getPath() + ".missing" ) );
		assertNull( call( zip, "close" ) );

		try ( ZipFile read = new ZipFile( archive ) )
		{
			assertEquals( ZipEntry.STORED, read.getEntry( "a.txt" ).getMethod() );
			assertEquals( "hello", read( read, "a.txt" ) );
			assertEquals( ZipEntry.DEFLATED, read.getEntry( "b.txt" ).getMethod() );
			assertEquals( "abcdef", read( read, "b.txt" ) );
			assertEquals( "def", read( read, "c.txt" ) );
		}
	}

	/** A JPEG holding only an EXIF block: Make "Canon", Orientation 6, XResolution 300/1. */
	private File jpeg() throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate( 100 );
		b.putShort( ( short ) 0xFFD8 ).putShort( ( short ) 0xFFE1 ).putShort( ( short ) 72 ).put( "Exif\0\0MM".getBytes() );
		b.putShort( ( short ) 42 ).putInt( 8 ).putShort( ( short ) 3 );
		b.putShort( ( short ) 0x010F ).putShort( ( short ) 2 ).putInt( 6 ).putInt( 50 );
		b.putShort( ( short ) 0x0112 ).putShort( ( short ) 3 ).putInt( 1 ).putShort( ( short ) 6 ).putShort( ( short ) 0 );
		b.putShort( ( short ) 0x011A ).putShort( ( short ) 5 ).putInt( 1 ).putInt( 56 );
		b.putInt( 0 ).put( "Canon\0".getBytes() ).putInt( 300 ).putInt( 1 ).putShort( ( short ) 0xFFD9 );
		File file = folder.newFile( "photo.jpg" );
		// Only the bytes written so far go into the file, not the whole 100-byte buffer.
		Files.write( file.toPath(), Arrays.copyOf( b.array(), b.position() ) );
		return file;
	}

	@Test
	public void exifReadsTheJpegsAttributes() throws Exception
	{
		FREContext exif = host.createContext( "util.media.ExifInterface" );
		// Reading before open is an error.
		assertError( call( exif, "getAttribute", "Make" ) );

		assertNull( call( exif, "open", jpeg().getPath() ) );
		assertEquals( "Canon", call( exif, "getAttribute", "Make" ).getAsString() );
		// An absent tag reads as null, and the numeric getters return the given default instead.
		assertNull( call( exif, "getAttribute", "Model" ) );
		assertEquals( 6, call( exif, "getAttributeInt", "Orientation", 0 ).getAsInt() );
		assertEquals( 300.0, call( exif, "getAttributeNumber", "XResolution", 0.0 ).getAsDouble(), 0 );
		assertEquals( -1.0, call( exif, "getAttributeNumber", "YResolution", -1.0 ).getAsDouble(), 0 );
	}

	@Test
	public void sendFileMovesTheFileAndStartsAChooser() throws Exception
	{
		FREContext share = host.createContext( "util.social.FileShare" );
		File art = file( "art.fxg", "<Graphic/>" );

		// A successful send moves the source file away and starts a chooser around an ACTION_SEND
		// intent.
		assertTrue( call( share, "sendFile", "Subject", "Body", "application/xml", ".fxg", art.getPath(), "Share" ).getAsBool() );
		assertFalse( art.exists() );
		Intent chooser = Shadows.shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "application/xml", send.getType() );
		assertEquals( "Subject", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
		File copy = new File( ( ( Uri ) send.getParcelableExtra( Intent.EXTRA_STREAM ) ).getPath() );
		// The copy lives directly in the activity's external cache folder and keeps the given
		// suffix.
		assertEquals( activity.getExternalCacheDir().getAbsoluteFile(), copy.getParentFile() );
		assertTrue( copy.getName().endsWith( ".fxg" ) );
		assertEquals( "<Graphic/>", Files.readString( copy.toPath() ) );

		// Sending a file that no longer exists fails, as does a call without the final chooser
		// title.
		assertFalse( call( share, "sendFile", "Subject", "Body", "application/xml", ".fxg", art.getPath(), "Share" ).getAsBool() );
		assertFalse( call( share, "sendFile", "Subject", "Body", "application/xml", ".fxg", copy.getPath() ).getAsBool() );
		// Disposing the share context deletes the copy it made.
		share.dispose();
		assertFalse( copy.exists() );
	}
}
