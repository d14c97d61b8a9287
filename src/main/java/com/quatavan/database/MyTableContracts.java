/*
 * Holds the database file name and version and, for four tables, the table name, each bare column
 * name and its table-qualified form. Each nested class fills a static map from a bare column name
 * to the SQL text to select for it. That text is the qualified column or, for the two derived
 * leads columns, an expression with an AS alias. Those expressions come from makeConcatenation,
 * which the leads static block calls while that class loads. Every class here has a private
 * constructor and holds only constants.
 */
package com.quatavan.database;

import android.provider.BaseColumns;

import java.util.HashMap;

public class MyTableContracts{
	public static final String DATABASE_NAME = "followUps.db";
	public static final int DATABASE_VERSION  = 2;

	
	private MyTableContracts(){};
	
	/**
	 * Inherits _ID and _COUNT from BaseColumns. Several stored column names differ from their
	 * constant names: CAPTURED is the column dateTime, SURNAME is lastName, TELEPHONE is phone,
	 * ZIPCODE is postcode, STATE_COUNTY is county and RATING is starRating, so queries must use
	 * the constants rather than guessed names.
	 */
	public static final class LeadsColumns implements BaseColumns{
		
		public static final String TABLENAME = "leads";
		public static final String FULL_SERVER_ID = TABLENAME + ".serverId";
		public static final String SERVER_ID = "serverId";
		public static final String CAPTURED = "dateTime";
		public static final String FULL_CAPTURED = TABLENAME + "." + CAPTURED;
		public static final String TITLE = "title";
		public static final String FULL_TITLE = TABLENAME + "." + TITLE;
		public static final String FIRST_NAME = "firstName";
		public static final String FULL_FIRST_NAME = TABLENAME + "." + FIRST_NAME;
		public static final String SURNAME = "lastName";
		public static final String FULL_SURNAME = TABLENAME + "." + SURNAME;
		public static final String JOB_TITLE = "jobTitle";
		public static final String FULL_JOB_TITLE = TABLENAME + "." + JOB_TITLE;
		public static final String EMAIL = "email";
		public static final String FULL_EMAIL = TABLENAME + "." + EMAIL;
		public static final String TELEPHONE = "phone";
		public static final String FULL_TELEPHONE = TABLENAME + "." + TELEPHONE;
		public static final String MOBILE = "mobile";
		public static final String FULL_MOBILE = TABLENAME + "." + MOBILE;
		public static final String COMPANY_NAME = "company";
		public static final String FULL_COMPANY_NAME = TABLENAME + "." + COMPANY_NAME;
		public static final String ADDRESS1 = "address";
		public static final String FULL_ADDRESS1 = TABLENAME + "." + ADDRESS1;
		public static final String ADDRESS2 = "address2";
		public static final String FULL_ADDRESS2 = TABLENAME + "." + ADDRESS2;
		public static final String ADDRESS3 = "address3";
		public static final String FULL_ADDRESS3 = TABLENAME + "." + ADDRESS3;
		public static final String TOWN_CITY = "city";
		public static final String FULL_TOWN_CITY = TABLENAME + "." + TOWN_CITY;
		public static final String STATE_COUNTY = "county";
		public static final String FULL_STATE_COUNTY = TABLENAME + "." + STATE_COUNTY;
		public static final String ZIPCODE = "postcode";
		public static final String FULL_ZIPCODE = TABLENAME + "." + ZIPCODE;
		public static final String COUNTRY = "country";
		public static final String FULL_COUNTRY = TABLENAME + "." + COUNTRY;
		//rating
		public static final String RATING = "starRating";
		public static final String FULL_RATING = TABLENAME + "." + RATING;
		//concatenated from title,forename and surname without new lines
		public static final String CONTACT_NAME = "contact_name";
		//concatenated address fields with new lines
		public static final String ADDRESS = "contact_info";
		
		public static final String FOLLOWUP_CODE_ONE = "followup1";
		public static final String FULL_FOLLOWUP_CODE_ONE = TABLENAME + "." + FOLLOWUP_CODE_ONE;
		public static final String FOLLOWUP_CODE_TWO = "followup2";
		public static final String FULL_FOLLOWUP_CODE_TWO = TABLENAME + "." + FOLLOWUP_CODE_TWO;
		public static final String FOLLOWUP_CODE_THREE = "followup3";
		public static final String FULL_FOLLOWUP_CODE_THREE = TABLENAME + "." + FOLLOWUP_CODE_THREE;
		public static final String FOLLOWUP_CODE_FOUR = "followup4";
		public static final String FULL_FOLLOWUP_CODE_FOUR = TABLENAME + "." + FOLLOWUP_CODE_FOUR;
		public static final String FOLLOWUP_CODE_FIVE = "followup5";
		public static final String FULL_FOLLOWUP_CODE_FIVE = TABLENAME + "." + FOLLOWUP_CODE_FIVE;
		public static final String FOLLOWUP_CODE_SIX = "followup6";
		public static final String FULL_FOLLOWUP_CODE_SIX = TABLENAME + "." + FOLLOWUP_CODE_SIX;
		//our fields
		
		public static final String NOTES = "note";
		public static final String FULL_NOTES = TABLENAME + "." + NOTES;
		//whether the lead has been marked for deletion
		public static final String IS_DELETED = "is_deleted";
		public static final String FULL_IS_DELETED = TABLENAME + "." + IS_DELETED;
		//whether the lead has not yet been synced with the server
		public static final String IS_NEW = "is_new";
		public static final String FULL_IS_NEW = TABLENAME + "." + IS_NEW;
		//whether the lead needs to be synced with the server
		public static final String REQUIRES_SYNC = "requires_sync";
		public static final String FULL_REQUIRES_SYNC = TABLENAME + "." + REQUIRES_SYNC;
		//used for sync
		public static final String MODIFIED = "modified";
		public static final String FULL_MODIFIED = TABLENAME + "." + MODIFIED;
		private LeadsColumns(){};
		/**
		 * Keyed by bare column name, it holds every stored column constant above except the
		 * inherited _ID and _COUNT, plus CONTACT_NAME and ADDRESS. The AS in those two values
		 * keeps the result column named after its key.
		 */
		public static final HashMap<String,String> sProjectionMap;
		
		static{
			sProjectionMap = new HashMap<>();
			sProjectionMap.put(ADDRESS1,FULL_ADDRESS1);
			sProjectionMap.put(ADDRESS2,FULL_ADDRESS2);
			sProjectionMap.put(ADDRESS3,FULL_ADDRESS3);
			sProjectionMap.put(COMPANY_NAME,FULL_COMPANY_NAME);
			sProjectionMap.put(COUNTRY,FULL_COUNTRY);
			sProjectionMap.put(CAPTURED,FULL_CAPTURED);
			sProjectionMap.put(EMAIL,FULL_EMAIL);
			sProjectionMap.put(FIRST_NAME,FULL_FIRST_NAME);
			sProjectionMap.put(IS_DELETED,FULL_IS_DELETED);
			sProjectionMap.put(IS_NEW,FULL_IS_NEW);
			sProjectionMap.put(JOB_TITLE,FULL_JOB_TITLE);
			sProjectionMap.put(FOLLOWUP_CODE_ONE,FULL_FOLLOWUP_CODE_ONE);
			sProjectionMap.put(FOLLOWUP_CODE_TWO,FULL_FOLLOWUP_CODE_TWO);
			sProjectionMap.put(FOLLOWUP_CODE_THREE,FULL_FOLLOWUP_CODE_THREE);
			sProjectionMap.put(FOLLOWUP_CODE_FOUR,FULL_FOLLOWUP_CODE_FOUR);
			sProjectionMap.put(FOLLOWUP_CODE_FIVE,FULL_FOLLOWUP_CODE_FIVE);
			sProjectionMap.put(FOLLOWUP_CODE_SIX,FULL_FOLLOWUP_CODE_SIX);
			sProjectionMap.put(MOBILE,FULL_MOBILE);
			sProjectionMap.put(MODIFIED,FULL_MODIFIED);
			sProjectionMap.put(NOTES,FULL_NOTES);
			sProjectionMap.put(RATING,FULL_RATING);
			sProjectionMap.put(REQUIRES_SYNC,FULL_REQUIRES_SYNC);
			sProjectionMap.put(SERVER_ID,FULL_SERVER_ID);
			sProjectionMap.put(STATE_COUNTY,FULL_STATE_COUNTY);
			sProjectionMap.put(SURNAME,FULL_SURNAME);
			sProjectionMap.put(TELEPHONE,FULL_TELEPHONE);
			sProjectionMap.put(TITLE,FULL_TITLE);
			sProjectionMap.put(TOWN_CITY,FULL_TOWN_CITY);
			sProjectionMap.put(ZIPCODE,FULL_ZIPCODE);
			
			// Yields leads.title||" "||leads.firstName||" "||leads.lastName, so title T, first
			// name F and surname S read "T F S"; under SQLite a NULL in any part makes the whole
			// contact_name NULL.
			String contactName = makeConcatenation(" ",FULL_TITLE,FULL_FIRST_NAME,FULL_SURNAME);
			sProjectionMap.put(CONTACT_NAME,contactName + " AS " + CONTACT_NAME);

			// Joins the seven address columns with a newline between each pair, using the bare
			// names rather than the leads-qualified ones; as with the name, one NULL part makes
			// the whole value NULL.
			String contactInfo = makeConcatenation("\n",
					ADDRESS1,ADDRESS2,ADDRESS3,TOWN_CITY,STATE_COUNTY,
					ZIPCODE,COUNTRY);
			sProjectionMap.put(ADDRESS,contactInfo + " AS " + ADDRESS);
		}
		
		
	}
	
	/**
	 * Holds the _ID inherited from BaseColumns and a name; FULL_ID qualifies that inherited column
	 * as followUps._id.
	 */
	public static final class FollowupCodeColumns implements BaseColumns{
		public static final String TABLENAME = "followUps";
		public static final String NAME = "name";
		public static final String FULL_NAME = TABLENAME + "." + NAME;
		public static final String FULL_ID = TABLENAME + "." + _ID;
		public static final HashMap<String,String> sProjectionMap;
		private FollowupCodeColumns(){};
		static{
			sProjectionMap = new HashMap<>();
			sProjectionMap.put(_ID,FULL_ID);
			sProjectionMap.put(NAME,FULL_NAME);
		}
	}
	
	/**
	 * Does not implement BaseColumns, so it has no _ID; the server id is stored in column id and
	 * the name in column dsc.
	 */
	public static final class LanguageNamesColumns{
		public static final String TABLENAME = "languages";
		public static final String SERVER_ID = "id";
		public static final String FULL_SERVER_ID = TABLENAME + "." + SERVER_ID;
		public static final String NAME = "dsc";
		public static final String FULL_NAME = TABLENAME + "." + NAME;
		private LanguageNamesColumns(){};
		public static final HashMap<String,String> sProjectionMap;
		static{
			sProjectionMap = new HashMap<>();
			sProjectionMap.put(SERVER_ID,FULL_SERVER_ID);
			sProjectionMap.put(NAME, FULL_NAME);
		}
	}
	
	/**
	 * Also without BaseColumns; the id and the text are stored in the columns i and t, next to a
	 * language_id column.
	 */
	public static final class DictionaryColumns{
		public static final String TABLENAME = "dictionary";
		public static final String SERVER_ID = "i";
		public static final String FULL_SERVER_ID = TABLENAME + "." + SERVER_ID;
		public static final String NAME = "t";
		public static final String FULL_NAME = TABLENAME + "." + NAME;
		public static final String LANGUAGE_ID = "language_id";
		public static final String FULL_LANGUAGE_ID = TABLENAME + "." + LANGUAGE_ID;
		private DictionaryColumns(){};
		public static final HashMap<String,String> sProjectionMap;
		static{
			sProjectionMap= new HashMap<>();
			sProjectionMap.put(SERVER_ID, FULL_SERVER_ID);
			sProjectionMap.put(NAME, FULL_NAME);
			sProjectionMap.put(LANGUAGE_ID,FULL_LANGUAGE_ID);
		}
	}
	
	/**
	 * Builds a SQLite || concatenation: the first argument, then for each further argument the
	 * separator in double quotes followed by that argument. For example, (" ", a, b, c) gives a||"
	 * "||b||" "||c. A single argument is returned unchanged, and none throws
	 * IllegalArgumentException. Arguments are inserted as SQL text without quoting, so they must
	 * be column names or expressions, and the separator must not contain a double quote.
	 */
	private static String makeConcatenation(String seperator, String... args){
		int numArgs = args.length;
		if(numArgs <= 0){
			throw new IllegalArgumentException("args must be at least 1 long");
		}
		
		StringBuilder concatenation = new StringBuilder();
		concatenation.append(args[0]);
		
		if(numArgs > 1){//only need the below parts if more than 1
			for(int i = 1; i < numArgs; i++){
				concatenation.append("||\"" + seperator + "\"||" + args[i]);
			}
		}
		
		return concatenation.toString();
	}

}
