/*
 * Pushes pending lead changes to a server and applies its reply to the local leads table.
 * onPerformSync calls syncLeads, which collects account user data, an auth token, follow-up code
 * names from addFollowUpCodeNames and packed lead records from addLeadsToSync into one list of
 * name-value pairs, then sends it with a blocking request. Reply lines update single leads;
 * afterwards flags are cleared and deleted leads removed. Every local access uses
 * mContentResolver, and each write after the request is limited to leads modified before the leads
 * were read.
 */
package com.quatavan.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.quatavan.database.auth.AuthUtil;
import com.quatavan.database.auth.ServerUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class SyncAdapter extends AbstractThreadedSyncAdapter{

	/**
	 * Set by both constructors from the context and used for every provider query, update and
	 * delete.
	 */
	ContentResolver mContentResolver;
	
	/**
	 * Separates the fields inside one packed lead record, while LINE_SEPERATOR ends each record;
	 * values are appended as they are, without escaping.
	 */
	private static final String SEPERATOR = "(^)";
	private static final String LINE_SEPERATOR = "(|)";
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
	}
	
	/**
	 * The three-argument super constructor needs API level 11, as the annotation records;
	 * allowParallelSyncs lets the framework run syncs for different accounts at the same time.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
	}
	
	/**
	 * Adds one pair per follow-up code, named FD plus its _id and valued with its name, so code 3
	 * named X gives FD3=X; an empty table adds nothing.
	 */
	private void addFollowUpCodeNames(List<NameValuePair> nvps){
		Uri uri = MyContentProvider.Uris.FOLLOWUP_CODES;
		String[] projection = {MyTableContracts.FollowupCodeColumns._ID,MyTableContracts.FollowupCodeColumns.NAME};
		Cursor cursor = mContentResolver.query(uri, projection, null, null, null);
		if(cursor.moveToFirst()){
			
			do{
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(MyTableContracts.FollowupCodeColumns._ID));
				String name = cursor.getString(cursor.getColumnIndexOrThrow(MyTableContracts.FollowupCodeColumns.NAME));
				nvps.add(new BasicNameValuePair("FD" + id,name));
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	private void addLeadsToSync(List<NameValuePair> nvps){
		Uri uri = MyContentProvider.Uris.LEADS;
		
		//remove leads that are both new and deleted
		String where = MyTableContracts.LeadsColumns.IS_DELETED + " = ? AND " + 
				MyTableContracts.LeadsColumns.IS_NEW + " = ? ";
		String[] selectionArgs = {"1", "1"};
		// Leads deleted before they ever reached the server are dropped here so they are not sent,
		// which also leaves every deleted lead for the query below with is_new 0.
		mContentResolver.delete(uri, where, selectionArgs);
		
		String[] projection = {
				MyTableContracts.LeadsColumns.SERVER_ID,
				MyTableContracts.LeadsColumns.IS_DELETED,
				MyTableContracts.LeadsColumns.IS_NEW,
				MyTableContracts.LeadsColumns.CAPTURED,
				MyTableContracts.LeadsColumns.RATING,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_ONE,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_TWO,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_THREE,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_FOUR,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_FIVE,
				MyTableContracts.LeadsColumns.FOLLOWUP_CODE_SIX,
				MyTableContracts.LeadsColumns.NOTES,
		};
		
		where = MyTableContracts.LeadsColumns.REQUIRES_SYNC + " = ?";
		selectionArgs = new String[]{"1"};
		
		// Deleted leads come first, then leads with is_new 0 before those with is_new 1, so
		// records go out as D, then U, then N.
		String sortOrder = MyTableContracts.LeadsColumns.IS_DELETED + " DESC, " +
				MyTableContracts.LeadsColumns.IS_NEW + " ASC";
		
		
		Cursor c = mContentResolver.query(uri, projection, where, selectionArgs, sortOrder);
		
		StringBuilder allLeads = new StringBuilder();
		if(c.moveToFirst()){
			do{
				int serverId = c.getInt(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.SERVER_ID));
				String operation,captured,rating,followup1,followup2,followup3,followup4,followup5,followup6,note;
				boolean isDeleted = false, isNew = false;
				if(1 == c.getInt(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.IS_DELETED))){
					isDeleted = true;
				}
				if(1 == c.getInt(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.IS_NEW))){
					isNew = true;
				}
				// Deleted wins over new, and a lead with neither flag is sent as an update.
				if(isDeleted){
					operation = "D";
				}else if(isNew){
					operation = "N";
				}else{
					operation = "U";
				}
				
				// A NULL column that getString returns as null is written by the concatenation
				// below as the text null.
				captured = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.CAPTURED));
				rating = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.RATING));
				followup1 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_ONE));
				followup2 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_TWO));
				followup3 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_THREE));
				followup4 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_FOUR));
				followup5 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_FIVE));
				followup6 = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.FOLLOWUP_CODE_SIX));
				note = c.getString(c.getColumnIndexOrThrow(MyTableContracts.LeadsColumns.NOTES));
				
				// Packs the operation and ten fields, so an update of server id 42 with rating 3
				// begins U(^)42(^), then the captured value, then (^)3(^), and ends with the note
				// and (|).
				allLeads.append(operation);
				allLeads.append(SEPERATOR + serverId);
				allLeads.append(SEPERATOR + captured);
				allLeads.append(SEPERATOR + rating);
				allLeads.append(SEPERATOR + followup1);
				allLeads.append(SEPERATOR + followup2);
				allLeads.append(SEPERATOR + followup3);
				allLeads.append(SEPERATOR + followup4);
				allLeads.append(SEPERATOR + followup5);
				allLeads.append(SEPERATOR + followup6);
				allLeads.append(SEPERATOR + note);
				allLeads.append(LINE_SEPERATOR);
			}while(c.moveToNext());
		}
		c.close();
		
		// All records travel as the single value LA; when no lead needs syncing it is an empty
		// string.
		nvps.add(new BasicNameValuePair("LA", allLeads.toString()));
		
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {

     
        // Any failure is printed and counted in syncResult, so the framework tries again later.
        try {
        	// The framework calls onPerformSync on the adapter's own background thread, so the
        	// blocking account and network calls in syncLeads may run here.
        	syncLeads(account);
        } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
        }
	}
	
	private void syncLeads(Account account) 
			throws IOException, ClientProtocolException, RemoteException, OperationCanceledException, AuthenticatorException{
		AccountManager accountManager = AccountManager.get(getContext());
        String syncUrl = accountManager.getUserData(account, "SyncURL");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("action", "sync"));
        nvps.add(new BasicNameValuePair("EventID", accountManager.getUserData(account, "EventID")));
		// With notifyAuthFailure false, the call returns null instead of posting a notification
		// when the authenticator needs the user, and the EAC pair then carries null.
		nvps.add(new BasicNameValuePair("EAC", accountManager.blockingGetAuthToken(account,AuthUtil.AUTH_TOKEN_TYPE,false)));
		nvps.add(new BasicNameValuePair("RID", accountManager.getUserData(account, "RID")));
		nvps.add(new BasicNameValuePair("DIN", accountManager.getUserData(account, "DIN")));
		addFollowUpCodeNames(nvps);
		// Leads modified from now on, while the request is under way, keep their flags for the
		// next sync.
		String syncStartTime = (new Timestamp(System.currentTimeMillis())).toString();
		addLeadsToSync(nvps);
        
        String syncData = ServerUtil.blockingSendGet(syncUrl, nvps);
        // Taken after the reply, so it is later than syncStartTime. Leads stamped with it below
        // are skipped by the later bulk update and delete, which both require modified before
        // syncStartTime. A lead in the reply that is also marked deleted therefore stays until a
        // later sync.
        String modifiedTime = (new Timestamp(System.currentTimeMillis())).toString();
        // Each reply line is split on commas and used only when it has exactly eight fields:
        // server id, title, first name, surname, email, company, job title and phone. Because
        // split drops trailing empty strings, a line with an empty phone such as 7,a,b,c,d,e,f,
        // gives seven fields and is skipped, as is a line whose values contain a comma.
        String[] updates = syncData.split("\n");
        for(String update : updates){
        	String[] fields = update.split(",");
        	if(fields.length == 8){
        		String serverId = fields[0];
        		
        		Uri leadUri = Uri.withAppendedPath(MyContentProvider.Uris.LEADS, serverId);
        		ContentValues contentValues = new ContentValues();
        		contentValues.put(MyTableContracts.LeadsColumns.TITLE, fields[1]);
        		contentValues.put(MyTableContracts.LeadsColumns.FIRST_NAME, fields[2]);
        		contentValues.put(MyTableContracts.LeadsColumns.SURNAME, fields[3]);
        		contentValues.put(MyTableContracts.LeadsColumns.EMAIL, fields[4]);
        		contentValues.put(MyTableContracts.LeadsColumns.COMPANY_NAME, fields[5]);
        		contentValues.put(MyTableContracts.LeadsColumns.JOB_TITLE, fields[6]);
        		contentValues.put(MyTableContracts.LeadsColumns.TELEPHONE, fields[7]);
        		contentValues.put(MyTableContracts.LeadsColumns.IS_NEW, 0);
        		contentValues.put(MyTableContracts.LeadsColumns.REQUIRES_SYNC, 0);
        		contentValues.put(MyTableContracts.LeadsColumns.MODIFIED, modifiedTime);
        		// The modified filter leaves leads edited locally during the request untouched, so
        		// those edits and their flags remain for the next sync.
        		mContentResolver.update(leadUri, contentValues, MyTableContracts.LeadsColumns.MODIFIED + " < ?",
        				new String[]{syncStartTime});
        	}
        }
        
        //now update all leads to not new and doesn't require sync
        Uri uri = MyContentProvider.Uris.LEADS;
        // Clears both flags on every lead not modified since the leads were read, not only those
        // matched in the reply.
        ContentValues contentValues = new ContentValues();
		contentValues.put(MyTableContracts.LeadsColumns.IS_NEW, 0);
		contentValues.put(MyTableContracts.LeadsColumns.REQUIRES_SYNC, 0);
		mContentResolver.update(uri, contentValues, MyTableContracts.LeadsColumns.MODIFIED + " < ?",
				new String[]{syncStartTime});
		
		//now remove all leads that are to be deleted
		String where = MyTableContracts.LeadsColumns.IS_DELETED + " = ? AND "
				+ MyTableContracts.LeadsColumns.MODIFIED + " < ?";
		String[] selectionArgs = {"1", syncStartTime};
		// Removes leads marked deleted whose modified time is before syncStartTime; any lead
		// changed since then is kept.
		mContentResolver.delete(uri, where, selectionArgs);
	}

}
