package com.torbenia.core.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class JsonHandler {
	private static final String TAG = JsonHandler.class.getSimpleName();
	
	protected int batchChunk=500;

	private final String mAuthority;

	/**
	 * Exception when problem occurs during JSON handling.
	 */
	public static class HandlerException extends IOException {
	private static final long serialVersionUID = -6552004255228830700L;
	public static final String BAD_AUTH = "BAD_AUTH";
    public static final String EXPIRED = "UNAUTHORIZED";
    public static final String ERROR_CONFLICT = "CONFLICT";
    public static final String ERROR_FORBBIDEN = "FORBIDDEN";
		
		public HandlerException(String message) {
			super(message);
		}
		public HandlerException(String message, Throwable cause) {
			super(message);
			initCause(cause);
		}
		
		@Override
		public String toString() {
			if (getCause() != null) { 
				return getLocalizedMessage() + ": " + getCause(); 
			} else { 
				return getLocalizedMessage(); 
			} 
		}
		
		
	}
	

	/**
	 * Basic constructor.
	 * @param authority the authority used for database changes
	 */
	public JsonHandler(String authority) {
		mAuthority = authority;
	}

	
	/**
	 * Parse the supplied JSON as a response for a remote operation, then apply the
	 * resulting {@link ContentProviderOperation}s in chunks of at most batchChunk.
	 */
	public void parseAndReply(String jsonResponse, ContentResolver resolver, RemoteService.ServiceListner listner) throws HandlerException {
		
		try {
			ArrayList<ContentProviderOperation> batch = parse(jsonResponse, resolver,listner);
			 if (batch != null) {
				 if (batch.size()  > batchChunk){
					 int count = batch.size() / batchChunk;
					 if (batch.size() % batchChunk > 0){
						 count++;
					 }
					
					 for (int i = 0;i < count;i++){
						 int from = i * batchChunk;
						 int to = i == count -1 ? batch.size() : from + batchChunk;
						 List<ContentProviderOperation> mListPart = batch.subList(from, to);
						Log.d(TAG, "Applying batch: " + i + "of " + count );
						 ArrayList<ContentProviderOperation> mPList=new ArrayList<ContentProviderOperation>(mListPart);
						 resolver.applyBatch(mAuthority, mPList);
					 }	
				 }else{
					 resolver.applyBatch(mAuthority, batch);
				 }
			  }
			 postApply(listner);
		} catch (HandlerException e) {
			throw e;
		} catch (RemoteException re) {
			throw new RuntimeException("Problem applying batch operation", re);
		} catch (OperationApplicationException oe) {
			
			throw new RuntimeException("Problem applying batch operation", oe);
		}
		
	}

	public int getBatchChunk() {
		return batchChunk;
	}

	public void setBatchChunk(int batchChunk) {
		this.batchChunk = batchChunk;
	}

	/**
	 * Parse the supplied response and return the operations that will apply the
	 * changes to the database. Should not apply any operations directly.
	 */
	public ArrayList<ContentProviderOperation> parse(String jsonResponse, ContentResolver resolver, RemoteService.ServiceListner listner) throws HandlerException {

		return null;
	}

	public abstract void postApply(RemoteService.ServiceListner listner);


}
