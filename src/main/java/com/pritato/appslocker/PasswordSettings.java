/*
 * Persists the lock screens' settings in one private SharedPreferences file named after this
 * class, with a getter and setter per key. Setters call commit, so the write finishes before they
 * return and a read from any screen right after sees it. Values are stored exactly as given; the
 * login and setting screens encrypt passwords, question, hint and answer with SEED themselves.
 * Boolean flags default to false except pwdInStep, which defaults to true, and string getters
 * default to empty.
 */
package com.pritato.appslocker;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordSettings {
	private static final String PATTERN_PASSWORD = "pattern_password";
	/**
	 * These key strings are what is on disk; changing one makes previously saved values
	 * unreachable.
	 */
	private static final String NUMBER_PASSWORD = "number_passowrd";
	private static final String SECURITY_QUESTION = "security_question";
	private static final String SECURITY_QUESTION_HINT = "security_question_hint";
	private static final String SECURITY_ANSWER = "security_answer";
	private static final String PWD_IN_STEP = "pwd_in_step";
	private static final String NEW_NUM_PWD_LOGIN = "new_num_pwd_login";
	private static final String DEFAULT_PATTERN_LOGIN = "default_pattern_login";
	/**
	 * Created on the first getSP call; later calls reuse it and do not use their context argument.
	 */
	private static SharedPreferences mSp;
	/**
	 * Passed to SimpleCypher by every screen that stores or reads encrypted values, so they all
	 * encrypt and decrypt alike.
	 */
	public static final String SEED = "pattern_lock";
	
	public static boolean defaultPatternLogin(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getBoolean(DEFAULT_PATTERN_LOGIN, false);
	}
	
	public static void setDefaultPatternLogin(Context context, boolean defaultPattern) {
		SharedPreferences sp = getSP(context);
		sp.edit().putBoolean(DEFAULT_PATTERN_LOGIN, defaultPattern).commit();
	}
	
	public static boolean newNumPwdLogin(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getBoolean(NEW_NUM_PWD_LOGIN, false);
	}
	
	public static void setNewNumPwdLogin(Context context, boolean in) {
		SharedPreferences sp = getSP(context);
		sp.edit().putBoolean(NEW_NUM_PWD_LOGIN, in).commit();
	}
	
	/**
	 * Defaults to true, so a never-set flag makes the number setting screen show its step image
	 * and continue to the security question after saving.
	 */
	public static boolean pwdInStep(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getBoolean(PWD_IN_STEP, true);
	}
	
	public static void setPwdInStep(Context context, boolean in) {
		SharedPreferences sp = getSP(context);
		sp.edit().putBoolean(PWD_IN_STEP, in).commit();
	}
	
	public static String getSecurityAnswer(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getString(SECURITY_ANSWER, "");
	}
	
	public static void setSecurityAnswer(Context context, String pwd) {
		SharedPreferences sp = getSP(context);
		sp.edit().putString(SECURITY_ANSWER, pwd).commit();
	}
	
	public static String getSecurityQuestion(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getString(SECURITY_QUESTION, "");
	}
	
	public static void setSecurityQuestion(Context context, String pwd) {
		SharedPreferences sp = getSP(context);
		sp.edit().putString(SECURITY_QUESTION, pwd).commit();
	}
	
	public static String getSecurityQuestionHint(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getString(SECURITY_QUESTION_HINT, "");
	}
	
	public static void setSecurityQuestionHint(Context context, String pwd) {
		SharedPreferences sp = getSP(context);
		sp.edit().putString(SECURITY_QUESTION_HINT, pwd).commit();
	}
	
	public static String getPatternPassword(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getString(PATTERN_PASSWORD, "");
	}
	
	public static void setPatternPassword(Context context, String pwd) {
		SharedPreferences sp = getSP(context);
		sp.edit().putString(PATTERN_PASSWORD, pwd).commit();
	}
	
	public static String getNumberPassword(Context context){
		SharedPreferences sp = getSP(context);
		return sp.getString(NUMBER_PASSWORD, "");
	}
	
	public static void setNumberPassword(Context context, String pwd) {
		SharedPreferences sp = getSP(context);
		sp.edit().putString(NUMBER_PASSWORD, pwd).commit();
	}
	
	/**
	 * The file name is the fully qualified class name, so moving or renaming this class would open
	 * a new, empty file.
	 */
	static SharedPreferences getSP(Context context){
		if(mSp == null){
			mSp = context.getSharedPreferences(PasswordSettings.class.getName(), Context.MODE_PRIVATE);
		}
		return mSp;
	}
}
