/*
 * Reads the device's accounts through AccountManager and keeps the names that match the platform
 * email pattern. getAccountEmail asks getAccount to choose one such account, and getAccountEmails
 * collects all of them. emailExists checks a given name against every account, whatever its form,
 * and isValidEmail applies the same pattern to any text.
 */
package com.norritec.myutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.LinkedList;
import java.util.regex.Pattern;

public class UserEmailFetcher {
    /**
     * Returns "email_not_found" when no account name looks like an email address.
     */
    public static String getAccountEmail(Context context) {
		String possibleEmail = "email_not_found";
        AccountManager accountManager = AccountManager.get(context); 
        Account account = getAccount(accountManager);
 
        if (account == null) {
          return possibleEmail;
        } else {
          possibleEmail = account.name;
        }
        return possibleEmail;
    }
    
    /**
     * Both sides are trimmed and compared case-sensitively. The loop keeps going after a match, so
     * the result only says whether any account matched.
     */
    static boolean emailExists(Context context, String username) {
    	boolean exists = false;
    	username = username.trim();
    	
    	AccountManager accountManager = AccountManager.get(context); 
    	Account[] accounts = accountManager.getAccounts();
    	if(accounts.length > 0){
    		for(int i=0; i<accounts.length; i++){
    			if(username.equals(accounts[i].name.trim())){
    				exists = true;
    			}
    		}
    	}
    	
    	return exists;
    }
    
    /**
     * Names are matched before trimming and stored trimmed, in the order AccountManager returns
     * them.
     */
    public static LinkedList<String> getAccountEmails(Context context) {
    	LinkedList<String> emails = new LinkedList<String>();
    	Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
    	AccountManager accountManager = AccountManager.get(context); 
    	Account[] accounts = accountManager.getAccounts();
    	if(accounts.length > 0){
    		for(int i=0; i<accounts.length; i++){
				String email = accounts[i].name;
				if(emailPattern.matcher(email).matches()){
					emails.add(email.trim());
				}
    		}
    	}
    	return emails;
    }
    
    /**
     * The loop keeps overwriting mAcc, so the last matching account wins, not the first. It
     * returns null when none match.
     */
    private static Account getAccount(AccountManager accountManager) {
    	Account mAcc = null;
    	Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
			String email = account.name;
            if (emailPattern.matcher(email).matches()) {
				mAcc = account;
            }
        }
        return mAcc;
    }
    
    /**
     * Null or empty input returns false before the pattern is tried.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
