package com.telmevo.commons.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Data store.
 */
public interface DataStore {

	// open or create a data store.
	Object open(String storeName) throws IOException;
	
	// close a data store.
	void close(Object dataStore) throws IOException;
	
	// write int value.
	void writeInt(Object dataStore, int i) throws IOException;
	
	// write string value.
	void writeString(Object dataStore, String s) throws IOException;

	// write string value.
	void writeNamedString(Object dataStore, String s, String group) throws IOException;

	// write bytes.
	void writeBytes(Object dataStore, byte[] datas) throws IOException;
	
	// support.
	boolean isAvailable();
	
	// flush.
	void flush();
	
	// delete.
	void delete(Object dataStore) throws IOException;
	
	// rename.
	void rename(Object dataStore, String storeRename) throws IOException;

	// open output stream.
	OutputStream openOutputStream(Object dataStore) throws IOException;

	// read int.
	int readInt(Object dataStore) throws IOException;
	
	// read string.
	String readString(Object dataStore) throws IOException;

	// read long.
	long readLong(Object dataStore) throws IOException;
	
	// read table.
	Hashtable readTable(Object dataStore) throws IOException;
	
	// open input stream.
	InputStream openInputStream(Object dataStore) throws IOException;
	
	// open buffered input stream.
	InputStream openBufferedStream(Object dataStore) throws IOException;
	
	// release.
	void release(Object dataStore);
	
	// compact.
	void compact(Object dataStore) throws IOException;
	
}
